// Stand-in for the host platform: handles a click on a background task entry of the client's task list.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public abstract class AbstractTaskClick {
    private String taskId;
    private IFormView mainView;
    private IFormView parentView;

    /** Set by the client before click. */
    public void init(String taskId, IFormView mainView, IFormView parentView) {
        this.taskId = taskId;
        this.mainView = mainView;
        this.parentView = parentView;
    }

    public void click(ClickEventArgs e) {
    }

    public String getTaskId() {
        return taskId;
    }

    public TaskInfo queryTask() {
        return ScheduleServiceHelper.queryTask(taskId);
    }

    public IFormView getMainView() {
        return mainView;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public JobFormInfo getJobFormInfo() {
        return TaskClientProxy.getJobFormInfo(taskId);
    }

    public void setProgressPageId(String pageId) {
        TaskClientProxy.setProgressPageId(taskId, pageId);
    }
}
