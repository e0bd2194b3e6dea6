// Stand-in for the Cosmic host's Control: a control of a page, with its listeners and what the page shows for it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    private String key;
    private IFormView view;
    private final Map<Class<?>, List<Object>> listeners = new LinkedHashMap<>();
    private final Map<String, Object> props = new LinkedHashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        addListener(ClickListener.class, listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        addListener(ItemClickListener.class, listener);
    }

    protected void addListener(Class<?> type, Object listener) {
        List<Object> list = listeners.computeIfAbsent(type, t -> new ArrayList<>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /** host: the listeners of one kind */
    @SuppressWarnings("unchecked")
    public <T> List<T> getListeners(Class<T> type) {
        return new ArrayList<>((List<T>) listeners.getOrDefault(type, new ArrayList<>()));
    }

    /** host: records what the page shows for this control */
    protected void put(String name, Object value) {
        props.put(name, value);
    }

    /** host: what the page shows for this control */
    public Map<String, Object> getProps() {
        return props;
    }
}
