// Stand-in for the Cosmic host's BillList: the rows of an entity shown in a list (filtered, through a data provider,
// packaged by the plug-ins), with the user's selection and focus.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.ListExpandListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.host.data.EntityProperty;
import kd.bos.host.form.HostFormView;
import kd.bos.host.form.PageState;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private static final int PAGE_SIZE = 1000;
    private String entity;
    private ListFilterParameter filterParameter = new ListFilterParameter();
    private List<AbstractListPlugin> plugins = new ArrayList<>();
    private Map<String, List<String>> opColumns = new LinkedHashMap<>();
    private QFilter filter;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<Integer> selected = new ArrayList<>();
    private int focus = -1;

    /** host: the list of a list page: its entity, opening filters, list plug-ins and operation columns */
    public void bind(String entity, ListFilterParameter filterParameter, List<AbstractListPlugin> plugins,
            Map<String, List<String>> opColumns) {
        this.entity = entity;
        this.filterParameter = filterParameter;
        this.plugins = plugins;
        this.opColumns = opColumns;
    }

    public String getEntryEntity() {
        return entity();
    }

    private String entity() {
        if (entity == null) {
            entity = ((HostFormView) getView()).getMeta().controlAttr(getKey(), "entity");
        }
        return entity;
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        addListener(CreateListDataProviderListener.class, listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener(HyperLinkClickListener.class, listener);
    }

    public void addListExpandListener(ListExpandListener listener) {
        addListener(ListExpandListener.class, listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        addListener(PackageDataListener.class, listener);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        addListener(SetFilterListener.class, listener);
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void setCellStyle(List<CellStyle> styles) {
        put("cellStyle", styles);
    }

    public void refreshData() {
        refresh();
    }

    /** gets the rows again: data provider (plug-ins may hand one in), filters, packaging */
    public void refresh() {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        plugins.forEach(p -> p.beforeCreateListDataProvider(args));
        getListeners(CreateListDataProviderListener.class).forEach(l -> l.createListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        List<QFilter> filters = new ArrayList<>(filterParameter.getQFilters());
        if (filterParameter.getFilter() != null) {
            filters.add(filterParameter.getFilter());
        }
        if (filter != null) {
            filters.add(filter);
        }
        SetFilterEvent se = new SetFilterEvent(this, filters);
        plugins.forEach(p -> p.setFilter(se));
        getListeners(SetFilterListener.class).forEach(l -> l.setFilter(se));
        provider.setEntityType(listType());
        provider.setQFilters(filters);
        DynamicObjectCollection data = provider.getData(0, PAGE_SIZE);
        rows = data == null ? new DynamicObjectCollection() : data;
        clearSelection();
        BeforePackageDataEvent be = new BeforePackageDataEvent(this, rows);
        plugins.forEach(p -> p.beforePackageData(be));
        List<Map<String, Object>> shown = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> cells = new LinkedHashMap<>();
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                if (p instanceof EntityProperty && ((EntityProperty) p).kind != EntityProperty.Kind.SIMPLE) {
                    cells.put(p.getName(), PageState.plain(row.get(p.getName())));
                    continue;
                }
                PackageDataEvent pe = new PackageDataEvent(new TextColumnDesc(p.getName()), row, row.get(p.getName()));
                plugins.forEach(pl -> pl.packageData(pe));
                getListeners(PackageDataListener.class).forEach(l -> l.packageData(pe));
                cells.put(p.getName(), PageState.plain(pe.getFormatValue()));
            }
            for (Map.Entry<String, List<String>> col : opColumns.entrySet()) {
                List<OperationColItem> items = new ArrayList<>();
                col.getValue().forEach(k -> items.add(new OperationColItem(k)));
                PackageDataEvent pe = new PackageDataEvent(new ListOperationColumnDesc(col.getKey()), row, items);
                plugins.forEach(pl -> pl.packageData(pe));
                List<String> shownItems = new ArrayList<>();
                items.stream().filter(OperationColItem::isVisible).forEach(i -> shownItems.add(i.getOperationKey()));
                cells.put(col.getKey(), shownItems);
            }
            shown.add(cells);
        }
        put("rows", shown);
        put("count", provider.getQueryResult().getDataCount());
    }

    /** the type of the list's rows: its entity's fields and the list's own columns (form metadata listFields) */
    private MainEntityType listType() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity());
        List<String> own = ((HostFormView) getView()).getMeta().listFields;
        if (own.isEmpty()) {
            return type;
        }
        MainEntityType listType = new MainEntityType(type.getName(), type.getDisplayName().getLocaleValue());
        listType.setTable(type.getTable());
        type.getProperties().forEach(listType.getProperties()::add);
        own.forEach(c -> listType.getProperties().add(new EntityProperty(c, EntityProperty.Kind.SIMPLE, "string", null)));
        return listType;
    }

    /** host: the user selects rows (by index) and focuses the last one */
    public void select(int[] indexes) {
        selected.clear();
        for (int i : indexes) {
            if (i >= 0 && i < rows.size()) {
                selected.add(i);
                focus = i;
            }
        }
        put("selected", new ArrayList<>(selected));
    }

    public void clearSelection() {
        selected.clear();
        focus = -1;
        put("selected", new ArrayList<>(selected));
    }

    private ListSelectedRow row(int i) {
        DynamicObject o = rows.get(i);
        ListSelectedRow r = new ListSelectedRow(o.getPkValue());
        r.setRowKey(i);
        if (o.containsProperty("number")) {
            r.setNumber(o.getString("number"));
        }
        if (o.containsProperty("name")) {
            r.setName(o.getString("name"));
        }
        return r;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        selected.forEach(i -> c.add(row(i)));
        return c;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            c.add(row(i));
        }
        return c;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focus < 0 ? null : row(focus);
    }

    public Object getFocusRowPkId() {
        return focus < 0 ? null : rows.get(focus).getPkValue();
    }
}
