// Stand-in for the host platform: who hears that a child form closed, and under which action id.
package kd.bos.form;

public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.plugin = className;
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
