// Stand-in for the host platform's schedule service: background jobs wait until the console's `task` runs them.
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobFormInfo;

public final class Schedule {
    private static final Map<String, TaskInfo> TASKS = new LinkedHashMap<>();
    private static final Map<String, JobInfo> JOBS = new HashMap<>();
    private static final Map<String, Object[]> CALLBACKS = new HashMap<>();
    private static final List<String> WAITING = new ArrayList<>();
    private static final List<String> STOPS = new ArrayList<>();

    private Schedule() {
    }

    public static synchronized void reset() {
        TASKS.clear();
        JOBS.clear();
        CALLBACKS.clear();
        WAITING.clear();
        STOPS.clear();
        kd.bos.schedule.form.TaskClientProxy.reset();
    }

    /** Queues a job; callback is {view, JobFormInfo} for a job dispatched with a progress form. */
    public static synchronized String dispatch(JobInfo job, Object[] callback) {
        TaskInfo task = new TaskInfo();
        task.setId(UUID.randomUUID().toString().replace("-", ""));
        task.setJobId(job.getId());
        TASKS.put(task.getId(), task);
        JOBS.put(task.getId(), job);
        if (callback != null) {
            CALLBACKS.put(task.getId(), callback);
        }
        WAITING.add(task.getId());
        Out.print("task", "dispatched " + job.getTaskClassname() + " " + task.getId());
        return task.getId();
    }

    public static synchronized TaskInfo task(String taskId) {
        return TASKS.get(taskId);
    }

    public static synchronized List<String> waiting() {
        return new ArrayList<>(WAITING);
    }

    public static synchronized void progress(String taskId, int progress, String desc, Map<String, Object> customData) {
        TaskInfo t = TASKS.get(taskId);
        if (t != null) {
            t.setProgress(progress);
            t.setDesc(desc);
            if (customData != null) {
                t.setData(SerializationUtils.toJsonString(customData));
            }
        }
        Out.print("progress", progress + " " + (desc == null ? "" : desc));
    }

    public static synchronized void customData(String taskId, Map<String, Object> customData) {
        TaskInfo t = TASKS.get(taskId);
        if (t != null) {
            t.setData(SerializationUtils.toJsonString(customData));
        }
    }

    public static synchronized void requestStop(String taskId) {
        STOPS.add(taskId);
    }

    public static synchronized boolean isStopRequested(String taskId) {
        return STOPS.contains(taskId);
    }

    public static synchronized void terminate(String taskId) {
        TaskInfo t = TASKS.get(taskId);
        if (t != null) {
            t.setStatus("TERMINATED");
        }
    }

    /** Runs the waiting jobs in order; a job dispatched with a progress form calls its caller back. */
    public static void runWaiting() {
        List<String> ids;
        synchronized (Schedule.class) {
            ids = new ArrayList<>(WAITING);
            WAITING.clear();
        }
        for (String id : ids) {
            run(id);
        }
    }

    private static void run(String id) {
        TaskInfo t = TASKS.get(id);
        JobInfo job = JOBS.get(id);
        t.setStatus("RUNNING");
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.setTaskId(id);
            // The task runs on the calling thread with the caller's RequestContext, whereas the
            // platform runs jobs on its scheduler's own threads and context.
            task.execute(RequestContext.get(), job.getParams());
            if (!"TERMINATED".equals(t.getStatus())) {
                t.setStatus("COMPLETED");
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            t.setStatus("FAILED");
            t.setDesc(e.getMessage());
            Out.print("task", "failed " + e.getMessage());
        }
        Out.print("task", t.getStatus().toLowerCase() + " " + job.getTaskClassname());
        Object[] cb = CALLBACKS.remove(id);
        if (cb != null) {
            FormView view = (FormView) cb[0];
            CloseCallBack close = ((JobFormInfo) cb[1]).getCloseCallBack();
            Map<String, Object> data = new HashMap<>();
            data.put("taskinfo", SerializationUtils.toJsonString(t));
            ClosedCallBackEvent e = new ClosedCallBackEvent(view, close.getActionId(), data);
            view.fire(p -> p.closedCallBack(e));
        }
    }
}
