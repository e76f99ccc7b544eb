/*
 * A list plugin that adds nothing to the inherited AbstractListPlugin behaviour.
 */
package kd.scm.pmm.formplugin.list;

import kd.bos.list.plugin.AbstractListPlugin;

public class PmmFloorList extends AbstractListPlugin {
}
