// Stand-in for the host platform: the client's list of background tasks and their progress forms.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public class TaskClientProxy {
    private static final Map<String, JobFormInfo> TASKS = new java.util.LinkedHashMap<>();
    private static final Map<String, String> PROGRESS_PAGES = new HashMap<>();

    public static synchronized void addTask(IFormView view, JobFormInfo info, TaskInfo task) {
        TASKS.put(task.getId(), info);
    }

    public static synchronized void reset() {
        TASKS.clear();
        PROGRESS_PAGES.clear();
    }

    /** The tasks of the list, oldest first. */
    public static synchronized java.util.List<String> taskIds() {
        return new java.util.ArrayList<>(TASKS.keySet());
    }

    public static synchronized boolean isExistTask(String taskId) {
        return TASKS.containsKey(taskId);
    }

    public static synchronized void delTask(IFormView view, String taskId) {
        TASKS.remove(taskId);
        PROGRESS_PAGES.remove(taskId);
    }

    public static synchronized JobFormInfo getJobFormInfo(String taskId) {
        return TASKS.get(taskId);
    }

    public static synchronized String getProgressPageId(String taskId) {
        return PROGRESS_PAGES.get(taskId);
    }

    public static synchronized void setProgressPageId(String taskId, String pageId) {
        PROGRESS_PAGES.put(taskId, pageId);
    }
}
