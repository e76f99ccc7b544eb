// Stand-in for the host platform: the standard tree list: a tree of the list's group records.
package kd.bos.list.plugin;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {
}
