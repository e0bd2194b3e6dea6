// Stand-in for the Cosmic host's ExtendedDataEntity: a data entity handed to operation plug-ins, with its position.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public Object getValue(String property) {
        return dataEntity.get(property);
    }

    public void setValue(String property, Object value) {
        dataEntity.set(property, value);
    }
}
