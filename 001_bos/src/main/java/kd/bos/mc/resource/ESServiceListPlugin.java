/*
 * Deletes Elasticsearch service records from a list, after a confirmation dialog and a check that
 * no data center still refers to them. The delete button only opens the confirm box.
 * confirmCallBack then rereads the current selection, runs validate, and writes the audit entries
 * and deletes the records inside one new transaction. References are looked for in three places on
 * each data center: its escluster id, the esCluster key inside its archive JSON, and its
 * comma-separated eslogids list.
 */
package kd.bos.mc.resource;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class ESServiceListPlugin extends AbstractListPlugin {
    private static final String BTN_DEL = "tbldel";
    private static final Logger LOGGER = LoggerBuilder.gotLogger(ESServiceListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("billlistap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (!BTN_DEL.equals(key)) {
            return;
        }
        BillList bill = getControl("billlistap");
        ListSelectedRowCollection list = bill.getSelectedRows();
        // An empty selection stops here, so the confirm box always reports at least one record.
        if (list.isEmpty()) {
            getView().showTipNotification("请先选择ES服务再进行操作。");
            return;
        }
        // The button key becomes the callback id, which confirmCallBack checks before it acts.
        getView().showConfirm(
                String.format("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？", list.size())
                , MessageBoxOptions.YesNo
                , new ConfirmCallBackListener(key));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (!MessageBoxResult.Yes.equals(e.getResult())) {
            return;
        }
        String key = e.getCallBackId();
        if (!BTN_DEL.equals(key)) {
            return;
        }
        BillList bill = getControl("billlistap");
        // The selection is read again after the dialog closes rather than carried over from
        // itemClick.
        ListSelectedRowCollection list = bill.getSelectedRows();
        if (!validate(list)) {
            return;
        }
        Set<Long> ids = new HashSet<>(list.size());
        List<String> names = new ArrayList<>(list.size());
        for (ListSelectedRow r : list) {
            ids.add((Long) r.getPrimaryKeyValue());
            names.add(r.getName());
        }
        // A new transaction ties the audit entries to the delete. On any exception it is marked
        // for rollback, and the failure is logged and shown instead.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // Records are loaded before deletion so the audit log can still capture their
                // field values.
                Map<Object, DynamicObject> delDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("mc_eslog_entity", new QFilter[]{new QFilter("id", "in", ids)});
                DynamicObject[] delDynamicObjects = delDynamicObjectMap.values().toArray(new DynamicObject[0]);
                MCAduitLog.delOp(delDynamicObjects, "number", "schema", "urls", "username", "password", "indextep", "createstrategy");

                DeleteServiceHelper.delete("mc_eslog_entity", new QFilter[]{new QFilter("id", "in", ids)});
                String msg = String.format("ES服务[%s]删除成功", String.join(",", names));
                Tools.addLog("mc_eslog_entity", "删除", msg);
                // Refreshing the list and clearing the selection stop it from showing or keeping
                // deleted rows.
                bill.refreshData();
                bill.clearSelection();
                getView().showSuccessNotification(msg);
            } catch (Exception ex) {
                handle.markRollback();
                String msg = String.format("ES服务[%s]删除失败", String.join(",", names));
                Tools.addLog("mc_eslog_entity", "删除", msg);
                getView().showErrorNotification(msg);
            }
        }
    }

    /**
     * Returns false after showing every blocking reference, grouped per service. It returns true
     * when nothing refers to the selected services, which includes an empty selection.
     */
    private boolean validate(ListSelectedRowCollection list) {
        if (list.isEmpty()) {
            return true;
        }
        List<String> ms = new ArrayList<>(list.size());
        for (ListSelectedRow row : list) {
            Long id = (Long) row.getPrimaryKeyValue();
            List<String> sub = new ArrayList<>(32);
            // The data centers are queried anew for each selected row, and the tenant-number cache
            // is rebuilt with them, so lookups are shared only within one row.
            DynamicObjectCollection dcs = getDataCenters();
            Map<Long, String> tenantNumberMap = new HashMap<>(dcs.size());
            for (DynamicObject dc : dcs) {
                String name = dc.getString("name");
                long tenantId = dc.getLong("tenantid");
                String tenantNumber = tenantNumberMap.get(tenantId);
                if (StringUtils.isEmpty(tenantNumber)) {
                    tenantNumber = TenantService.getNumber(tenantId);
                    tenantNumberMap.put(tenantId, tenantNumber);
                }
                long es = dc.getLong("escluster");
                // The Long id is unboxed here, so this compares values, not references.
                if (id == es) {
                    sub.add(String.format("数据中心[%s]ES集群，所属租户[%s]", name, tenantNumber));
                }
                es = getEsCluster(dc.getString("eslogarchiveinfo"));
                if (id == es) {
                    sub.add(String.format("数据中心[%s]ES归档，所属租户[%s]", name, tenantNumber));
                }
                String esIds = dc.getString("eslogids");
                if (StringUtils.isEmpty(esIds)) {
                    continue;
                }
                // For example, eslogids "3,x,7" with id 7 adds one reference; "x" is skipped by
                // the numeric check before parsing.
                for (String idStr : esIds.split(",")) {
                    if (StringUtils.isNumeric(idStr) && id == Long.parseLong(idStr)) {
                        sub.add(String.format("数据中心[%s]操作日志，所属租户[%s]", name, tenantNumber));
                    }
                }
            }
            if (!sub.isEmpty()) {
                ms.add(String.format("ES服务[%s]被引用如下：\n%s\n", row.getNumber(), String.join("\n", sub)));
            }
        }
        if (ms.isEmpty()) {
            return true;
        }

        getView().showMessage("部分ES服务已被引用，无法删除。", String.join("\n", ms), null);
        return false;
    }


    /**
     * Keeps only data centers that hold at least one ES reference; one with escluster 0 and empty
     * archive info and eslogids is dropped.
     */
    private static DynamicObjectCollection getDataCenters() {
        DynamicObjectCollection dcs = QueryServiceHelper.query("mc_datacenter_entity", "id,number,name,tenantid,escluster,eslogarchiveinfo,eslogids", null);
        dcs.removeIf(dc -> {
            long esCluster = dc.getLong("escluster");
            String esArchive = dc.getString("eslogarchiveinfo");
            String esLogIds = dc.getString("eslogids");
            return 0 == esCluster && StringUtils.isEmpty(esArchive) && StringUtils.isEmpty(esLogIds);
        });
        return dcs;
    }

    /**
     * Yields 0, the same value getDataCenters treats as no cluster, for empty text, for JSON
     * without an esCluster key, and for text that fails to parse, which is only logged.
     */
    private static long getEsCluster(String archiveInfo) {
        if (StringUtils.isEmpty(archiveInfo)) {
            return 0;
        }
        try {
            JSONObject info = JSONObject.parseObject(archiveInfo);
            return info.getLongValue("esCluster");
        } catch (Exception e) {
            LOGGER.info(String.format("Get es cluster from archive info error: %s.", e.getMessage()));
            return 0;
        }
    }
}
