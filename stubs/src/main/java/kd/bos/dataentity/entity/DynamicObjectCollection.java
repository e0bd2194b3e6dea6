// Stand-in for the Cosmic host's DynamicObjectCollection: the rows of an entry, of multi base data, or of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType type;
    private final List<DynamicObject> deleteRows = new ArrayList<>();

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        // The parent argument is ignored and no parent is kept; the host's collection remembers
        // the parent entity it is given.
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    /** rows read from the database and removed from the collection since */
    public List<DynamicObject> getDeleteRows() {
        return deleteRows;
    }

    @Override
    public DynamicObject remove(int index) {
        return deleted(super.remove(index));
    }

    @Override
    public boolean remove(Object row) {
        boolean removed = super.remove(row);
        if (removed) {
            deleted((DynamicObject) row);
        }
        return removed;
    }

    @Override
    public void clear() {
        for (DynamicObject row : this) {
            deleted(row);
        }
        super.clear();
    }

    private DynamicObject deleted(DynamicObject row) {
        if (row != null && row.getDataEntityState().getFromDatabase()) {
            deleteRows.add(row);
        }
        return row;
    }
}
