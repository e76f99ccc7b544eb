/*
 * Handles clicks on the initialization task. While the task runs, the click opens the modal
 * pmm_inittaskrunning progress form and records its page id, which stops a second progress form
 * from opening. When the task has ended, the click reads ecInitResultId from the task's data,
 * opens that pmm_initresult record in a new tab and deletes the task. If the parent view is not
 * the main view, the main view's form actions are also sent to the parent.
 */
package kd.scm.pmm.formplugin.task;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.schedule.form.event.ClickEventArgs;

public class PmmEcInitTaskClick extends AbstractTaskClick {
    @Override
    public void click(ClickEventArgs eventArgs) {
        super.click(eventArgs);

        // When queryTask returns null the click does nothing beyond the base handling.
        TaskInfo taskInfo = queryTask();
        if (taskInfo != null) {
            if (!taskInfo.isTaskEnd()) {
                showProgress();
            } else {
                complete(taskInfo);
            }

            // 父页面与主页面不同时，将指令发送到父页面
            IFormView view = getParentView();
            if (view != null && !StringUtils.equals(getMainView().getPageId(), view.getPageId())) {
                getMainView().sendFormAction(view);
            }
        }
    }

    /**
     * Returns true only when a progress page id is stored for this task and the main view can
     * still resolve that page.
     */
    public boolean isExistProgressForm() {
        String progressPageId = TaskClientProxy.getProgressPageId(getTaskId());
        if (StringUtils.isNotBlank(progressPageId)) {
            IFormView progressView = getMainView().getViewNoPlugin(progressPageId);
            if (progressView != null) {
                return true;
            }
        }
        return false;
    }

    private void showProgress() {
        if (!isExistProgressForm()) {
            IFormView view = getParentView();

            JobFormInfo jobFormInfo = getJobFormInfo();

            // The progress form opens only when both a parent view and job form info exist;
            // otherwise the click shows nothing.
            if (view != null) {

                if (jobFormInfo != null) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("pmm_inittaskrunning");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    // The job's own parameters are copied first, and then the serialized
                    // JobFormInfo and the task id are added under ecinit_ keys.
                    showParameter.getCustomParams().putAll(jobFormInfo.getParams());
                    showParameter.getCustomParams().put("ecinit_jobforminfo", SerializationUtils.toJsonString(jobFormInfo));
                    showParameter.getCustomParams().put("ecinit_taskid", getTaskId());
                    view.showForm(showParameter);

                    // Storing the page id lets isExistProgressForm find this form on later clicks.
                    setProgressPageId(showParameter.getPageId());
                }
            }
        }
    }

    private void complete(TaskInfo taskInfo) {
        IFormView view = getParentView();
        if (view == null) {
            view = getMainView();
        }
        // The data is the JSON map the task fed back. If the data or the id is blank, no form
        // opens and the task is not deleted.
        String strData = taskInfo.getData();
        if (StringUtils.isNotBlank(strData)) {
            Map<String, Object> data = SerializationUtils.fromJsonString(strData, Map.class);
            Object ecInitResultId = data.get("ecInitResultId");
            if (StringUtils.isNotBlank(ecInitResultId)) {
                showEcInitResultDetailForm(view, ecInitResultId);
            }
        }
    }

    private void showEcInitResultDetailForm(IFormView view, Object ecInitResultId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("pmm_initresult");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setPkId(ecInitResultId);
        view.showForm(showParameter);

        // The task is deleted only on this path, after the result form has been shown.
        TaskClientProxy.delTask(getMainView(), getTaskId());
    }

}
