// Host-internal: runs an entity operation (save, delete, or another key) with the operation plug-ins its metadata binds,
// in the host's order: beforeExecuteOperationTransaction, (transaction: beginOperationTransaction, the data change),
// afterExecuteOperationTransaction.
package kd.bos.host.data;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public final class Operations {
    private Operations() {
    }

    /** the operation plug-ins that the entity's metadata binds to the operation key */
    public static List<AbstractOperationServicePlugIn> plugins(String entity, String operationKey) {
        List<AbstractOperationServicePlugIn> list = new ArrayList<>();
        JSONObject json = Metadata.json(entity);
        JSONObject ops = json == null ? null : json.getJSONObject("operations");
        JSONArray classes = ops == null ? null : ops.getJSONArray(operationKey);
        for (int i = 0; classes != null && i < classes.size(); i++) {
            try {
                Class<?> c = Class.forName(classes.getString(i), true, Thread.currentThread().getContextClassLoader());
                list.add((AbstractOperationServicePlugIn) c.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("操作插件加载失败：" + classes.getString(i), e);
            }
        }
        return list;
    }

    /**
     * Unlike the platform, which also raises onPreparePropertys and onAddValidators before the
     * transaction and endOperationTransaction inside it after the data change, this stub calls
     * only beforeExecuteOperationTransaction, beginOperationTransaction and
     * afterExecuteOperationTransaction on the bound plug-ins, and runs no validators.
     */
    public static OperationResult execute(String entity, String operationKey, DynamicObject[] dataEntities) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = plugins(entity, operationKey);
        List<ExtendedDataEntity> rows = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            rows.add(new ExtendedDataEntity(dataEntities[i], i, 0));
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.setOperationResult(result);
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, dataEntities, rows);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
            if (before.cancel) {
                result.setSuccess(false);
                result.addErrorInfo(before.getCancelMessage() == null ? "操作已取消" : before.getCancelMessage());
                return result;
            }
        }
        if ("save".equals(operationKey) || "submit".equals(operationKey)) {
            // 平台在事务开始前为新数据分配主键（审计日志等在事务开始时读取）
            for (DynamicObject o : dataEntities) {
                HostTable t = o.getDynamicObjectType().getTable();
                if (t != null && Values.toBig(Values.plain(o.get(t.pkProperty))).longValue() == 0) {
                    o.putRaw(t.pkProperty, Store.newId());
                }
            }
        }
        try {
            Transactions.inTx(conn -> {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, dataEntities);
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.beginOperationTransaction(begin);
                }
                if ("save".equals(operationKey) || "submit".equals(operationKey)) {
                    Store.save(dataEntities);
                } else if ("delete".equals(operationKey) && dataEntities.length > 0) {
                    List<Object> pks = new ArrayList<>();
                    for (DynamicObject o : dataEntities) {
                        pks.add(o.getPkValue());
                    }
                    Store.delete(dataEntities[0].getDynamicObjectType(), pks);
                }
                return null;
            });
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.addErrorInfo(e.getMessage());
        }
        AfterOperationArgs after = new AfterOperationArgs(operationKey, dataEntities, rows);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(after);
        }
        return result;
    }
}
