// Stand-in for the Cosmic host's IDataEntityProperty: one property of a data entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    void setValueFast(Object dataEntity, Object value);
}
