// Stand-in for the host platform: base of background tasks; host.Schedule runs them and keeps their progress.
package kd.bos.schedule.executor;

import java.util.Map;

import host.Schedule;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        Schedule.progress(taskId, progress, desc, customData);
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        Schedule.customData(taskId, customData);
    }

    public boolean isStop() {
        return Schedule.isStopRequested(taskId);
    }

    /** Ends the task as stopped. */
    public void stop() {
        Schedule.terminate(taskId);
    }
}
