// Stand-in for the host platform: a click on a background task entry.
package kd.bos.schedule.form.event;

import java.util.EventObject;

public class ClickEventArgs extends EventObject {
    public ClickEventArgs(Object source) {
        super(source);
    }
}
