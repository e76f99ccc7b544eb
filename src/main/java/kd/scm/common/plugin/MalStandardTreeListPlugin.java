package kd.scm.common.plugin;

import kd.bos.list.plugin.StandardTreeListPlugin;

/**
 * Base of the mall's lists that show the host's standard group tree beside the rows. It adds
 * nothing to the host's standard tree-list plug-in; the mall tree lists extend it so that they
 * share one parent.
 */
public abstract class MalStandardTreeListPlugin extends StandardTreeListPlugin {
}
