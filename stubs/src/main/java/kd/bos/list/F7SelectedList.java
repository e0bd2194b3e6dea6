// Stand-in for the Cosmic host's F7SelectedList: the items picked so far in a pick dialog.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {
    private final List<Object> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAll = new ArrayList<>();

    public F7SelectedList() {
        put("items", items);
    }

    public void addItems(List<?> list) {
        items.addAll(list);
    }

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        addListener(F7SelectedListRemoveListener.class, listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeAll.add(listener);
    }

    /** host: the user removes one item (or all when item is null) */
    public void remove(Object item) {
        F7SelectedListRemoveEvent e = new F7SelectedListRemoveEvent(this, item);
        if (item == null) {
            items.clear();
            removeAll.forEach(l -> l.RemoveClick(e));
        } else {
            items.remove(item);
            getListeners(F7SelectedListRemoveListener.class).forEach(l -> l.RemoveClick(e));
        }
    }
}
