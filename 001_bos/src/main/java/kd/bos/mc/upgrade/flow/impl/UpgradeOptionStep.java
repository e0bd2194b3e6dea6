/*
 * Second wizard step, for choosing data centers and upgrade options. canNext needs at least one
 * data center, then checks patch dependencies against the selected data centers' current versions,
 * then applies UpgradeOptionHelper.validate. On success, addParams caches the data-center ids and
 * a JSON map of options. removeParams clears the entries written by the patch step. Any tab switch
 * first saves the options page, and the next tab is the validation step or the upgrade step,
 * depending on validate_before_upgrade.
 */
package kd.bos.mc.upgrade.flow.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.common.utils.ObjectUtil;
import kd.bos.mc.upgrade.flow.service.UpgradeOptionHelper;
import kd.bos.mc.upgrade.sep.SepVersionComparator;

import org.apache.commons.collections.MapUtils;

/**
 * 第二步：升级选项
 *
 */
public class UpgradeOptionStep extends AbstractStep {

    /**
     * The checks run in order and stop at the first failure. Dependency checking comes before the
     * helper's validation, and an empty data-center list stops it before the SQL in
     * getCurrSelectDcVersions is built.
     */
    @Override
    public boolean canNext() {
        DynamicObject optionEntity = this.getView().getModel().getDataEntity(true);
        DynamicObjectCollection datacenters = optionEntity.getDynamicObjectCollection("datacenters");
        if (datacenters == null || datacenters.isEmpty()) {
            this.getParentView().showTipNotification("请先选择数据中心。");
            return false;
        }
        // 校验补丁依赖关系
        boolean validateDepends = validateDepends(optionEntity, datacenters);
        if (!validateDepends) {
            return false;
        }
        return UpgradeOptionHelper.validate(this.getParentView(), optionEntity);
    }

    /**
     * Data-center ids are joined with commas, so ids 11 and 12 become "11,12".
     */
    @Override
    public void addParams() {
        super.addParams();

        DynamicObject optionEntity = this.getView().getModel().getDataEntity(true);
        DynamicObjectCollection datacenters = optionEntity.getDynamicObjectCollection("datacenters");

        String dcIds = datacenters.stream()
                .map(x -> String.valueOf(x.getLong("fbasedataid_id")))
                .collect(Collectors.joining(","));
        this.addCustomParam("dcIds", dcIds);

        Map<String, Object> upgradeOptions = getUpgradeOptions(optionEntity);
        this.addCustomParam("upgradeOption", JSON.toJSONString(upgradeOptions));
    }

    /**
     * These are the keys written by the patch step's addParams, cleared when going back to it.
     */
    @Override
    public void removeParams() {
        super.removeParams();

        this.removeCustomParam("upgradeType");
        this.removeCustomParam("upgradeMode");
        this.removeCustomParam("path");
        this.removeCustomParam("product");
        this.removeCustomParam("productInfo");
    }

    /**
     * Saves the option page and pushes its actions before switching, so both next and previous
     * persist the choices.
     */
    @Override
    public void activeTab(String activeTab) {
        // 保存升级选项
        this.getView().invokeOperation("save");
        this.getParentView().sendFormAction(this.getView());
        super.activeTab(activeTab);
    }

    @Override
    public String getPreviousTab() {
        return "step_patch";
    }

    /**
     * Renames the step_validate tab to show whether validation will be skipped, and pushes that
     * change back to the parent page. The return value sends the wizard straight to step_upgrade
     * when validation is off.
     */
    @Override
    public String getNextTab() {
        // 不跳过校验时，下一步跳转到校验
        boolean validateBeforeUpgrade = (Boolean) this.getView().getModel().getValue("validate_before_upgrade");
        // 修改升级校验步骤名称
        Tab tab = this.getParentView().getControl("tab");
        List<Control> items = tab.getItems();
        if (items != null && !items.isEmpty()) {
            for (Control item : items) {
                if (item instanceof TabPage) {
                    TabPage tabPage = (TabPage) item;
                    if (StringUtils.equals(tabPage.getKey(), "step_validate")) {
                        String text = validateBeforeUpgrade ? "升级校验" : "升级校验（跳过）";
                        tabPage.setText(new LocaleString(text));
                        this.getView().sendFormAction(this.getParentView());
                        break;
                    }
                }
            }
        }
        return validateBeforeUpgrade ? "step_validate" : "step_upgrade";
    }

    /**
     * Builds the option map serialized into "upgradeOption". cluster_restart is a string field,
     * true only for "1". A max_q parsed as 0 becomes 3, and a rebuild_parallel_size parsed as 0
     * becomes 5. dm_timeout is in minutes and is stored in milliseconds, so 30 becomes 1800000.
     */
    private Map<String, Object> getUpgradeOptions(DynamicObject optionEntity) {
        // 升级选项参数
        Map<String, Object> upgradeOptions = new HashMap<>(17);
        // 部署应用市场
        boolean upgradeAppstore = optionEntity.getBoolean("upgrade_appstore");
        upgradeOptions.put("mc.upgrade.appstore", upgradeAppstore);
        // 更新静态资源
        boolean upgradeStaticRs = optionEntity.getBoolean("upgrade_static_resource");
        upgradeOptions.put("mc.upgrade.staticresource", upgradeStaticRs);
        // 集群重启
        boolean clusterRestart = StringUtils.equals(optionEntity.getString("cluster_restart"), "1");
        upgradeOptions.put("mc.upgrade.clusterrestart", clusterRestart);
        // 热更新
        boolean jarHotSwap = optionEntity.getBoolean("jar_hotswap");
        upgradeOptions.put("mc.upgrade.jarhotswap", jarHotSwap);
        // 升级数据中心
        boolean upgradeDatacenter = optionEntity.getBoolean("upgrade_datacenter");
        upgradeOptions.put("mc.upgrade.datacenter", upgradeDatacenter);
        // 升级元数据
        boolean upgradeMeta = optionEntity.getBoolean("upgrade_metadata");
        upgradeOptions.put("mc.upgrade.metadata", upgradeMeta);
        // maxq，未填写时默认为 3
        int maxQ = ObjectUtil.parseInt(optionEntity.getString("max_q"));
        upgradeOptions.put("mc.upgrade.maxq", maxQ == 0 ? 3 : maxQ);
        // DM超时时间（分钟），转换为毫秒
        long dmTimeout = optionEntity.getLong("dm_timeout");
        upgradeOptions.put("mc.upgrade.dmtimeout", TimeUnit.MINUTES.toMillis(dmTimeout));
        // 优先 DM 标签
        String priorityDm = optionEntity.getString("priority_dm_tag");
        upgradeOptions.put("mc.upgrade.prioritydm", priorityDm);
        // 异常忽略继续执行
        boolean ignoreFailed = optionEntity.getBoolean("ignore_failed");
        upgradeOptions.put("mc.upgrade.ignorefailed", ignoreFailed);
        // 并行重建条数，未填写时默认为 5
        int rebuildParallelSize = ObjectUtil.parseInt(optionEntity.getString("rebuild_parallel_size"));
        upgradeOptions.put("mc.upgrade.rebuildparallelsize", rebuildParallelSize == 0 ? 5 : rebuildParallelSize);
        // jar包校验
        boolean jarVerify = optionEntity.getBoolean("jar_verify");
        upgradeOptions.put("mc.upgrade.jarverify", jarVerify);

        // 升级前校验
        boolean validateBeforeUpgrade = optionEntity.getBoolean("validate_before_upgrade");
        upgradeOptions.put("mc.validate.before.upgrade", validateBeforeUpgrade);
        return upgradeOptions;
    }

    /**
     * Returns true without checking when validation before upgrade is on, because the validation
     * step handles dependencies, or when the cached patch type is WHOLE. Otherwise it compares the
     * cached productInfo with the data centers' versions. On any unmet dependency it shows a
     * message and returns false.
     */
    private boolean validateDepends(DynamicObject optionEntity, DynamicObjectCollection datacenters) {
        // 升级前校验时，此处不判定依赖，跳转到校验步骤
        boolean validateBeforeUpgrade = optionEntity.getBoolean("validate_before_upgrade");
        if (validateBeforeUpgrade) {
            return true;
        }

        // 获取之前选择的补丁类型
        PatchType patchType = JSON.parseObject(this.getPageCache().get("patchType"), PatchType.class);
        if (patchType.getCode() == PatchType.WHOLE.getCode()) {
            return true;
        }

        // 获取本次选择的补丁信息
        JSONObject productInfo = JSON.parseObject(this.getPageCache().get("productInfo"));
        // 获取数据中心当前版本信息
        Map<Long, Map<String, String>> currSelectDcVersions = getCurrSelectDcVersions(datacenters);

        // 比较器
        SepVersionComparator comparator = new SepVersionComparator(productInfo, currSelectDcVersions);

        // 校验依赖关系
        Map<Long, Map<String, String>> dependVersion = comparator.checkMiniDependVersion();

        if (MapUtils.isNotEmpty(dependVersion)) {
            Map<String, String> inOne = comparator.dependInOne(dependVersion);
            String message;
            // A dependency on the cosmic_mc product gets its own message asking for an MC version
            // upgrade. Any other dependencies are listed one line per product with its version,
            // product names in upper case.
            if (inOne.containsKey("cosmic_mc")) {
                String desc = inOne.get("cosmic_mc");
                message = String.format("检测到本次升级补丁对依赖MC版本存在依赖，请将MC版本升级至%s。", desc);
            } else {
                String dependStr = inOne.entrySet().stream()
                        .map(e -> String.format("依赖产品：%s -> 依赖版本号：%s",
                                e.getKey().toUpperCase(), e.getValue()))
                        .collect(Collectors.joining("\n\r"));
                message = "检测到本次升级补丁存在依赖, 请选择依赖补丁进行升级:\n" + dependStr + "。";
            }
            this.getParentView().showTipNotification(message);
            return false;
        }
        return true;
    }

    /**
     * Returns data-center id mapped to product number mapped to version. A product repeated for
     * the same data center keeps the last row read. The caller ensures the collection is not
     * empty, because the IN list would otherwise be empty.
     */
    private Map<Long, Map<String, String>> getCurrSelectDcVersions(DynamicObjectCollection datacenters) {
        StringBuilder sql = new StringBuilder("select fdatacenterid, fproductnumber, fversion from t_mc_datacenterversions where fdatacenterid in ( ");
        // Adds one placeholder per data center with commas between, so three data centers give "(
        // ?, ?, ? )".
        int i = 0;
        int size = datacenters.size();
        List<Object> params = new ArrayList<>(size);
        for (DynamicObject datacenter : datacenters) {
            long dcId = datacenter.getLong("fbasedataid_id");
            params.add(dcId);
            sql.append("?");
            if (i < size - 1) {
                sql.append(", ");
            }
            i++;
        }
        sql.append(" )");
        try (DataSet data = DB.queryDataSet("getCurrSelectDcVersions", DBRoute.base, sql.toString(), params.toArray())) {
            // No rows yields an empty map, which the comparator receives as the data centers'
            // versions.
            if (data == null || data.isEmpty()) {
                return new HashMap<>(0);
            }
            Map<Long, Map<String, String>> info = new HashMap<>(size);
            for (Row datum : data) {
                Long dcId = datum.getLong("fdatacenterid");
                Map<String, String> item = info.computeIfAbsent(dcId, k -> new HashMap<>(5));
                item.put(datum.getString("fproductnumber"), datum.getString("fversion"));
            }
            return info;
        }
    }

}
