/*
 * Records an audit entry for the listed fields of each entity being saved, at the start of the
 * save transaction; other operation keys pass through with no extra work.
 */
package kd.bos.mc.resource;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.mc.auditlog.MCAduitLog;

public class ESSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        switch (e.getOperationKey()) {
        case "save":
            MCAduitLog.saveOp(e.getDataEntities(), "number", "schema", "urls", "username", "password", "indextep", "createstrategy");
            break;
        }
    }

}
