// Stand-in for the Cosmic host's BeforeOperationArgs: given to operation plug-ins before the transaction; may cancel.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs {
    public boolean cancel;
    private String cancelMessage;
    private final String operationKey;
    private final List<ExtendedDataEntity> validExtDataEntities;

    /**
     * dataEntities is ignored in this stub and has no getter, unlike the host class, which offers
     * getDataEntities.
     */
    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities, List<ExtendedDataEntity> validExtDataEntities) {
        this.operationKey = operationKey;
        this.validExtDataEntities = validExtDataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public List<ExtendedDataEntity> getValidExtDataEntities() {
        return validExtDataEntities;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
