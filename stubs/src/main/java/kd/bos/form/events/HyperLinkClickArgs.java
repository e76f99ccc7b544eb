// Stand-in for the host platform: a hyperlink of a list row was clicked; a cancel stops the standard opening.
package kd.bos.form.events;

public class HyperLinkClickArgs {
    private final HyperLinkClickEvent event;
    private boolean cancel;

    public HyperLinkClickArgs(HyperLinkClickEvent event) {
        this.event = event;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return event;
    }

    public String getFieldName() {
        return event.getFieldName();
    }

    public int getRowIndex() {
        return event.getRowIndex();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
