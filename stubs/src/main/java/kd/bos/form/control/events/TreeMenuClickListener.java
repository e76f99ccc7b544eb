// Stand-in for the host platform: hears clicks on a tree's menu.
package kd.bos.form.control.events;

public interface TreeMenuClickListener {
}
