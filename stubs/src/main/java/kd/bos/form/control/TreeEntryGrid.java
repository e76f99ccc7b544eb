// Stand-in for the host platform: the grid of a tree entry (rows with a parent row).
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
}
