/*
 * Shows one card-entry row per data center in an upgrade, built from the dc_info list in the
 * launch parameters and the per-center status found in updateInfo. When rows are bound, each row's
 * state is turned into a colour, a label and a width, and these are sent to the custom_state
 * control. Clicking a data center name or double-clicking a row opens that center's upgrade log in
 * a new tab. The page id of that tab is cached per center id, so reopening a center reuses its
 * tab, and the cache entry is dropped when the log form closes and returns the center id.
 */
package kd.bos.mc.upgrade.flow.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mc.common.entity.UpgradeDcInfo;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.common.utils.FormUtil;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.UpgradeStatus;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 数据中心升级进度详细信息
 */
public class UpgradeDcFormPlugin extends UpgradeAbstractFormPlugin implements HyperLinkClickListener,
        RowClickEventListener, EntryGridBindDataListener {

    /**
     * Attaches this plugin as the data-bind listener of dc_entry, so entryGridBindData restyles
     * the rows each time they are bound.
     */
    @Override
    public void initialize() {
        super.initialize();
        CardEntry entry = this.getControl("dc_entry");
        entry.addDataBindListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("dc_entry");
        entryGrid.addHyperClickListener(this);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // 重置自定义控件的数据源
        List<RowDataEntity> rows = e.getRows();
        if (rows == null || rows.isEmpty()) {
            return;
        }
        // Builds one style map per bound row in row order, so the custom control can match each
        // entry to its row by position.
        List<Map<String, Object>> styles = new ArrayList<>(rows.size());
        for (RowDataEntity row : rows) {
            DynamicObject entryEntity = row.getDataEntity();
            String state = entryEntity.getString("state");
            Map<String, Object> style = new HashMap<>();
            style.put("color", getColorByState(state));
            // 重置显示的文字
            String desc = UpgradeStatus.getDescription(state);
            style.put("state", desc);
            // 调整宽度
            style.put("width", getSpanWidth(desc));
            styles.add(style);
        }

        CustomControl customState = this.getControl("custom_state");
        Map<String, Object> data = new HashMap<>(3);
        data.put("action", "updateState");
        data.put("runTime", TimeServiceHelper.now());
        data.put("data", styles);
        customState.setData(data);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        int index = e.getRowIndex();
        // Only the two fields below react; clicks on any other hyperlink field are ignored.
        switch (fieldName) {
            case "serviceurl": {
                String serviceUrl = String.valueOf(this.getModel().getValue("serviceurl", index));
                this.getView().openUrl(serviceUrl);
                break;
            }
            case "dc_name": {
                showDcUpgradeLog(index);
                break;
            }
        }
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent e) {
        showDcUpgradeLog(e.getRow());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (StringUtils.equals(actionId, "mc_upgrade_dc_log")) {
            String dcId = String.valueOf(e.getReturnData());
            if (StringUtils.isBlank(dcId)) {
                return;
            }
            // Forgetting the cached page id makes the next open of this center generate a new page
            // id instead of pointing at the closed tab.
            String pageId = this.getPageCache().get("mc_upgrade_dc_log" + dcId);
            if (StringUtils.isNotBlank(pageId)) {
                this.getPageCache().remove("mc_upgrade_dc_log" + dcId);
            }
        }
    }

    @Override
    public void initialize(Map<String, Object> customParams) {
        DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("dc_entry");
        // Cleared first so re-initialising never duplicates rows; if dc_info is absent or parses
        // to nothing, the entry stays empty.
        entryEntities.clear();

        String strDcInfo = String.valueOf(customParams.get("dc_info"));
        List<UpgradeDcInfo> dcInfo = JSON.parseArray(strDcInfo, UpgradeDcInfo.class);
        if (dcInfo == null || dcInfo.isEmpty()) {
            return;
        }
        JSONObject segment = (JSONObject) customParams.get("updateInfo");
        JSONObject info = segment.getJSONObject("dc_info");
        // seq starts at 1 and follows the order of the dc_info list.
        int seq = 1;
        for (UpgradeDcInfo dcItem : dcInfo) {
            DynamicObject entryEntity = entryEntities.addNew();
            entryEntity.set("seq", seq++);
            updateValue(entryEntity, dcItem, info);
        }
    }

    private void updateValue(DynamicObject entryEntity, UpgradeDcInfo dcItem, JSONObject info) {
        // 重置值
        String dcId = dcItem.getId();
        entryEntity.set("dcid", dcId);
        entryEntity.set("dc_name", dcItem.getName());
        entryEntity.set("tenant", dcItem.getTenant());
        entryEntity.set("serviceurl", dcItem.getServiceUrl());

        // 升级状态
        String state = UpgradeStatus.UNKNOWN.getStatus();
        // 升级耗时毫秒值
        long elapsedTime = 0;
        if (info != null) {
            JSONObject detail = info.getJSONObject(dcId);
            if (detail != null) {
                state = detail.getString("status");
                if (Objects.nonNull(detail.get("startTime"))) {
                    long start = detail.getLongValue("startTime");
                    // With startTime 1000 and finishTime 4000, elapsedTime is 3000 ms; without
                    // finishTime the current time is used, so a running center shows its time so
                    // far.
                    long end = Objects.isNull(detail.get("finishTime")) ? System.currentTimeMillis()
                            : detail.getLongValue("finishTime");
                    elapsedTime = end - start;
                }
            }
        }
        String costTime = CommonUtils.formatTime(elapsedTime);
        entryEntity.set("costtime", costTime);
        entryEntity.set("state", state);

    }

    private void showDcUpgradeLog(int index) {
        long updateId = (long) this.getModel().getValue("updateid");
        String dcId = (String) this.getModel().getValue("dcid", index);
        // 查询是否已经开始升级
        JSONObject dcUpdateStatus = UpdateService.getDataCenterStatus(updateId, Long.parseLong(dcId));
        if (dcUpdateStatus == null || dcUpdateStatus.isEmpty()) {
            // 数据中心：%s，还未开始升级
            FormUtil.showTipInOtherView(this.getView(), this.getView().getParentView(),
                String.format("数据中心“%s”还未开始升级。", dcId));
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_upgrade_dc_log");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String pageId = getPageCache().get("mc_upgrade_dc_log" + dcId);
        if (StringUtils.isBlank(pageId)) {
            // A 32-character hex id with the dashes removed, stored under the center id so the
            // same tab is reused until closedCallBack clears it.
            pageId = java.util.UUID.randomUUID().toString().replace("-", "");
            // 缓存页面标识，重复打开时复用同一页面
            this.getPageCache().put("mc_upgrade_dc_log" + dcId, pageId);
        }
        parameter.setPageId(pageId);

        // 自定义参数
        Map<String, Object> customParams = createCustomParams(index);
        // When updateId is 0 or the row is missing, the log form opens with no custom parameters.
        if (!customParams.isEmpty()) {
            parameter.setCustomParams(customParams);
        }
        // 设置返回值接收回调
        parameter.setCloseCallBack(new CloseCallBack(this, "mc_upgrade_dc_log"));
        this.getView().showForm(parameter);
    }

    private Map<String, Object> createCustomParams(int index) {
        long updateId = (long) this.getModel().getValue("updateid");
        DynamicObject entryEntity = this.getModel().getEntryRowEntity("dc_entry", index);
        // Guards the cases where no upgrade is bound or the index does not point to a row.
        if (updateId == 0 || entryEntity == null) {
            return new HashMap<>(0);
        }
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("updateId", updateId);
        customParams.put("dcId", entryEntity.getLong("dcid"));
        customParams.put("dcName", entryEntity.getString("dc_name"));
        customParams.put("tenantNumber", entryEntity.getString("tenant"));
        String code = (String) this.getModel().getValue("code");
        customParams.put("progressCode", code);
        return customParams;
    }

    private String getColorByState(String state) {
        String color;
        // States not listed here, including unknown ones, fall through to grey.
        switch (state) {
            case "success":
            case "skip":
                // 绿色
                color = "#26B175";
                break;
            case "updating":
                // 蓝色
                color = "#5E80EB";
                break;
            case "warning":
                // 黄色
                color = "#FF991C";
                break;
            case "failed":
            case "error":
                // 红色
                color = "#FD6C6A";
                break;
            default:
                // 灰色
                color = "#CCCCCC";
                break;
        }
        return color;
    }

    private String getSpanWidth(String desc) {
        String width;
        // Each extra character adds about 13.48px; for example, a three-character label gets
        // 53.9px, and every label longer than four characters gets the 80.86px cap.
        if (desc.length() <= 2) {
            width = "40.43px";
        } else if (desc.length() == 3) {
            width = "53.9px";
        } else if (desc.length() == 4) {
            width = "67.38px";
        } else {
            width = "80.86px";
        }
        return width;
    }
}
