// Stand-in for the host platform: a tree list whose tree toolbar maintains the group records.
package kd.bos.form.plugin;

import kd.bos.list.plugin.StandardTreeListPlugin;

public class TemplateTreePlugin extends StandardTreeListPlugin {
}
