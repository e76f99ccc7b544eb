// Stand-in for the host platform: watches a task that went to the background; the client's task list shows it.
package kd.bos.schedule.form;

import host.Out;
import kd.bos.context.RequestContext;

public class BackgroundTaskSubscriber implements Runnable {
    private final JobFormInfo info;
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext context, JobFormInfo info, String taskId) {
        this.info = info;
        this.taskId = taskId;
    }

    public void run() {
        Out.print("background", taskId + " " + (info == null || info.getJobInfo() == null ? "" : info.getJobInfo().getName()));
    }
}
