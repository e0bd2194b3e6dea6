// Host-internal: the model of a page: its data entity (new or loaded through the data layer), entry rows and focus,
// firing propertyChanged to the page's plug-ins when a value changes.
package kd.bos.host.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.data.EntityProperty;
import kd.bos.host.data.EntityProperty.Kind;
import kd.bos.host.data.Metadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class HostDataModel implements IDataModel {
    private final HostFormView view;
    private final String entity;
    /** no entity metadata: the fields are made as the page uses them */
    private final boolean lazy;
    private final MainEntityType type;
    private DynamicObject data;
    private int initLevel;
    private boolean changed;
    private final Map<String, Integer> focus = new HashMap<>();
    private String lastEntry;

    HostDataModel(HostFormView view, String entity, String formId) {
        this.view = view;
        this.lazy = !Metadata.exists(entity);
        this.entity = lazy ? formId : entity;
        this.type = lazy ? new MainEntityType(formId, formId) : EntityMetadataCache.getDataEntityType(entity);
        if (lazy) {
            build(type, view.getMeta().fields);
        }
        this.data = new DynamicObject(type);
    }

    /** the fields and entries a form without entity metadata declares */
    private static void build(DynamicObjectType t, JSONObject json) {
        t.getProperties().add(new EntityProperty("id", Kind.SIMPLE, "long", null));
        JSONArray fields = json.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            String name = f.getString("name");
            String ty = f.getString("type") == null ? "string" : f.getString("type");
            EntityProperty p;
            if ("basedata".equals(ty)) {
                p = new EntityProperty(name, Kind.BASEDATA, "long", null);
                p.target = f.getString("entity");
            } else if ("mulbasedata".equals(ty)) {
                p = new EntityProperty(name, Kind.MULBASEDATA, null, null);
                p.itemType = new DynamicObjectType(name);
                p.itemType.getProperties().add(new EntityProperty("pkid", Kind.SIMPLE, "long", null));
                EntityProperty b = new EntityProperty("fbasedataid", Kind.BASEDATA, "long", null);
                b.target = f.getString("entity");
                p.itemType.getProperties().add(b);
            } else {
                p = new EntityProperty(name, Kind.SIMPLE, "combo".equals(ty) ? "string" : ty, null);
                p.multilang = f.getBooleanValue("multilang");
            }
            p.initial = f.get("default");
            t.getProperties().add(p);
        }
        JSONArray entries = json.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            EntityProperty p = new EntityProperty(e.getString("name"), Kind.ENTRY, null, null);
            p.itemType = new EntityType(e.getString("name"));
            build(p.itemType, e);
            p.itemType.getProperties().add(new EntityProperty("seq", Kind.SIMPLE, "integer", null));
            t.getProperties().add(p);
        }
    }

    /** whether the page has no entity metadata (a dynamic form: nothing of it is stored) */
    boolean isLazy() {
        return lazy;
    }

    String getEntity() {
        return entity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public void createNewData() {
        data = lazy ? new DynamicObject(type) : BusinessDataServiceHelper.newDynamicObject(entity);
        reset();
    }

    @Override
    public void load(Object pkId) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkId, entity);
        if (obj == null) {
            throw new IllegalStateException("数据不存在或已被删除：" + entity + " " + pkId);
        }
        setData(obj);
    }

    void setData(DynamicObject obj) {
        data = obj;
        reset();
    }

    private void reset() {
        focus.clear();
        changed = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public Object getValue(String name) {
        if (data.containsProperty(name)) {
            return data.get(name);
        }
        String entry = entryOf(name, false);
        return entry == null ? null : getValue(name, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int row) {
        if (row < 0 || data.containsProperty(name)) {
            return data.containsProperty(name) ? data.get(name) : null;
        }
        String entry = entryOf(name, false);
        DynamicObjectCollection rows = entry == null ? null : getEntryEntity(entry);
        return rows == null || row >= rows.size() ? null : rows.get(row).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        if (data.containsProperty(name) || entryOf(name, false) == null) {
            set(data, name, value, 0);
        } else {
            String entry = entryOf(name, false);
            setValue(name, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String name, Object value, int row) {
        if (data.containsProperty(name) || (lazy && entryOf(name, true) == null)) {
            set(data, name, value, row);
            return;
        }
        String entry = entryOf(name, true);
        DynamicObjectCollection rows = entry == null ? null : getEntryEntity(entry);
        if (rows == null || row < 0 || row >= rows.size()) {
            throw new IndexOutOfBoundsException("分录行不存在：" + name + " " + row);
        }
        set(rows.get(row), name, value, row);
    }

    private void set(DynamicObject obj, String name, Object value, int row) {
        if (lazy && !obj.containsProperty(name)) {
            obj.getDataEntityType().getProperties().add(new EntityProperty(name, Kind.SIMPLE, "any", null));
        }
        IDataEntityProperty mul = obj.getDataEntityType().getProperties().get(name);
        if (value instanceof Object[] && mul instanceof EntityProperty && ((EntityProperty) mul).kind == Kind.MULBASEDATA) {
            // 多选基础资料按主键数组赋值
            DynamicObjectCollection rows = new DynamicObjectCollection(((EntityProperty) mul).itemType, null);
            for (Object pk : (Object[]) value) {
                rows.addNew().set("fbasedataid", pk);
            }
            value = rows;
        }
        Object old = obj.get(name);
        if (old instanceof java.util.Collection) {
            old = new ArrayList<>((java.util.Collection<?>) old);
        }
        obj.set(name, value);
        Object now = obj.get(name);
        boolean same = now instanceof java.util.Collection ? new ArrayList<>((java.util.Collection<?>) now).equals(old)
                : Objects.equals(old, now);
        if (same || initLevel > 0) {
            return;
        }
        changed = true;
        IDataEntityProperty p = obj.getDataEntityType().getProperties().get(name);
        PropertyChangedArgs e = new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(obj, row, old, now)});
        for (IFormPlugin plugin : view.getPlugins()) {
            plugin.propertyChanged(e);
        }
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    /** the entry holding a field (searching sub-entries too); without metadata, the entry last used gets the field */
    private String entryOf(String field, boolean create) {
        if (lazy && lastEntry != null) {
            EntityProperty ep = (EntityProperty) entryProperty(type, lastEntry);
            if (ep.itemType.getProperties().containsKey(field)) {
                return lastEntry;
            }
            if (create && !type.getProperties().containsKey(field)) {
                ep.itemType.getProperties().add(new EntityProperty(field, Kind.SIMPLE, "any", null));
                return lastEntry;
            }
        }
        return find(type, field);
    }

    private static String find(DynamicObjectType t, String field) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntityProperty && ((EntityProperty) p).kind == Kind.ENTRY) {
                DynamicObjectType it = ((EntityProperty) p).itemType;
                if (it.getProperties().containsKey(field) || field.endsWith("_id") && it.getProperties().containsKey(
                        field.substring(0, field.length() - 3))) {
                    return p.getName();
                }
                String sub = find(it, field);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    /** the entry property of that name (at any depth), with the type holding it */
    private static IDataEntityProperty entryProperty(DynamicObjectType t, String entry) {
        IDataEntityProperty p = t.getProperties().get(entry);
        if (p instanceof EntityProperty && ((EntityProperty) p).kind == Kind.ENTRY) {
            return p;
        }
        for (IDataEntityProperty c : t.getProperties()) {
            if (c instanceof EntityProperty && ((EntityProperty) c).kind == Kind.ENTRY) {
                IDataEntityProperty s = entryProperty(((EntityProperty) c).itemType, entry);
                if (s != null) {
                    return s;
                }
            }
        }
        return null;
    }

    /** the rows of an entry; a sub-entry's rows are those of its parent entry's focused row */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        if (entryProperty(type, entryKey) == null) {
            if (!lazy) {
                throw new IllegalArgumentException("实体" + entity + "中不存在分录" + entryKey);
            }
            EntityProperty ep = new EntityProperty(entryKey, Kind.ENTRY, null, null);
            ep.itemType = new EntityType(entryKey);
            build(ep.itemType, new JSONObject());
            ep.itemType.getProperties().add(new EntityProperty("seq", Kind.SIMPLE, "integer", null));
            type.getProperties().add(ep);
        }
        if (lazy) {
            lastEntry = entryKey;
        }
        return rowsOf(data, entryKey);
    }

    private DynamicObjectCollection rowsOf(DynamicObject obj, String entryKey) {
        if (obj.containsProperty(entryKey)) {
            return obj.getDynamicObjectCollection(entryKey);
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntityProperty && ((EntityProperty) p).kind == Kind.ENTRY
                    && entryProperty(((EntityProperty) p).itemType, entryKey) != null) {
                DynamicObjectCollection parents = obj.getDynamicObjectCollection(p.getName());
                int f = getEntryCurrentRowIndex(p.getName());
                return f < 0 || f >= parents.size() ? new DynamicObjectCollection(
                        ((EntityProperty) entryProperty(type, entryKey)).itemType, null) : rowsOf(parents.get(f), entryKey);
            }
        }
        return null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer f = focus.get(entryKey);
        int size = getEntryEntity(entryKey).size();
        return f == null || f >= size ? (size > 0 ? 0 : -1) : f;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        focus.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return createNewEntryRow(entryKey, -1, null);
    }

    /** adds a row (the given one or a new one) at the index (or at the end); the new row gets the focus */
    @Override
    public int createNewEntryRow(String entryKey, int insertRow, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = insertRow < 0 || insertRow > rows.size() ? rows.size() : insertRow;
        rows.add(at, rowData == null ? new DynamicObject(rows.getDynamicObjectType()) : rowData);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
        changed = true;
        focus.put(entryKey, at);
        return at;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection list = getEntryEntity(entryKey);
        ArrayList<DynamicObject> gone = new ArrayList<>();
        for (int r : rows) {
            if (r >= 0 && r < list.size()) {
                gone.add(list.get(r));
            }
        }
        list.removeIf(o -> gone.stream().anyMatch(g -> g == o));
        changed = changed || !gone.isEmpty();
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        focus.remove(entryKey);
    }
}
