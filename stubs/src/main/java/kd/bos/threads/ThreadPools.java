// Stand-in for the host platform: thread pools; a task runs at once on the caller's thread, so runs stay repeatable.
package kd.bos.threads;

public class ThreadPools {
    /**
     * poolName is ignored, and an exception from the task reaches the caller.
     */
    public static void executeOnce(String poolName, Runnable task) {
        task.run();
    }
}
