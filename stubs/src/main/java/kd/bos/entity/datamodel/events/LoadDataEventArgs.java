// Stand-in for the Cosmic host's LoadDataEventArgs: a page about to load its data; a plug-in may hand in the data entity.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class LoadDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private DynamicObject dataEntity;

    public LoadDataEventArgs(Object source) {
        super(source);
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }
}
