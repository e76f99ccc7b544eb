// Stand-in for the host platform: hears clicks on list rows.
package kd.bos.list.events;

public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent e) {
    }

    default void listRowDoubleClick(ListRowClickEvent e) {
    }
}
