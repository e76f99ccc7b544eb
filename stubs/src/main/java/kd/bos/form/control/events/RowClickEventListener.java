// Stand-in for the host platform: hears clicks on grid rows.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent e) {
    }

    default void entryRowDoubleClick(RowClickEvent e) {
    }
}
