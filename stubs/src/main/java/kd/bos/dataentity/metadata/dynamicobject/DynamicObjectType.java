// Stand-in for the Cosmic host's DynamicObjectType: a named data entity type with its properties (and, host side, its table).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.host.data.HostTable;

public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private HostTable table;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public HostTable getTable() {
        return table;
    }

    public void setTable(HostTable table) {
        this.table = table;
    }

    @Override
    public String toString() {
        return name;
    }
}
