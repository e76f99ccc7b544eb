/*
 * Adds no behaviour to the base form plugin and declares no members.
 */
package kd.scm.pmm.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class PmmThirdSearchPlugin extends AbstractFormPlugin {

}
