// Stand-in for the Cosmic host's Tab: tab pages, one of them current.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<Control> items = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        addListener(TabSelectListener.class, listener);
    }

    /** the page the user selected, else the first page (current when the form opens) */
    public String getCurrentTab() {
        Object current = getProps().get("currentTab");
        return current == null && !items.isEmpty() ? items.get(0).getKey() : (String) current;
    }

    /** makes the page current, as the user's selection does, and tells the listeners */
    public void selectTab(String tabKey) {
        put("currentTab", tabKey);
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : getListeners(TabSelectListener.class)) {
            l.tabSelected(e);
        }
    }

    /** makes the page current; when it changes, the client selects it and the listeners hear it */
    public void activeTab(String tabKey) {
        if (!tabKey.equals(getCurrentTab())) {
            selectTab(tabKey);
        }
    }

    /** the tab pages (from the form's metadata) */
    public List<Control> getItems() {
        return items;
    }
}
