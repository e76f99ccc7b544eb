// Stand-in for the host platform: dispatches background jobs to host.Schedule.
package kd.bos.servicehelper.schedule;

import host.Schedule;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

public class ScheduleServiceHelper {
    public static String dispatch(JobInfo job) {
        return Schedule.dispatch(job, null);
    }

    public static TaskInfo queryTask(String taskId) {
        return Schedule.task(taskId);
    }

    public static void stopTask(String taskId) {
        Schedule.requestStop(taskId);
    }
}
