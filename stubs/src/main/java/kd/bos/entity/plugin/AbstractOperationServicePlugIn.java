// Stand-in for the Cosmic host's AbstractOperationServicePlugIn: base of the operation plug-ins bound to an entity's operations.
package kd.bos.entity.plugin;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperationResult operationResult;

    public OperationResult getOperationResult() {
        return operationResult;
    }

    /** host: hands the plug-in the result of the operation it runs in */
    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
