// Host-internal: the table behind a data entity type (main entity, entry, sub-entry or multi-base-data rows).
package kd.bos.host.data;

public class HostTable {
    public final String name;
    public final String pkColumn;
    public final String pkProperty;
    /** column holding the owner's pk (null for a main entity) */
    public final String ownerColumn;
    public boolean multilang;

    public HostTable(String name, String pkColumn, String pkProperty, String ownerColumn) {
        this.name = name;
        this.pkColumn = pkColumn;
        this.pkProperty = pkProperty;
        this.ownerColumn = ownerColumn;
    }

    public String localeTable() {
        return name + "_l";
    }
}
