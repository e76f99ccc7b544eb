// Stand-in for the host platform: a tab container; its pages are the controls metadata declares as tab.<key>=page1,page2.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener l) {
        listeners.add(l);
    }

    /** The pages of the tab, in order. */
    public List<Control> getItems() {
        List<Control> out = new ArrayList<>();
        String pages = ((kd.bos.mvc.form.FormView) view).getMetadata().get("tab." + key);
        if (pages != null) {
            for (String p : pages.split(",")) {
                Control c = new Control();
                c.setKey(p.trim());
                c.setView(view);
                out.add(c);
            }
        }
        return out;
    }

    public String getCurrentTab() {
        if (currentTab == null && !getItems().isEmpty()) {
            currentTab = getItems().get(0).getKey();
        }
        return currentTab;
    }

    /** Shows a page without telling the listeners. */
    public void activeTab(String page) {
        currentTab = page;
    }

    /** Selects a page as a user does: the listeners hear it. */
    public void selectTab(String page) {
        currentTab = page;
        TabSelectEvent e = new TabSelectEvent(this, page);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(e);
        }
    }
}
