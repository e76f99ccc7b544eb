// Stand-in for the host platform: hears clicks on grid cells.
package kd.bos.form.control.events;

public interface CellClickListener {
    default void cellClick(CellClickEvent e) {
    }

    default void cellDoubleClick(CellClickEvent e) {
    }
}
