/*
 * Checks the upgrade configuration in four items: advanced cluster settings, whether the selected
 * upgrade steps cover the patch's contents, and the app-store and static-resource repository
 * settings. validate dispatches on the job's type number. Each check collects every problem into a
 * list and reports them in one newline-joined message, so all issues appear at once. The
 * repository checks apply only when their upgrade step is selected, which each one reads from the
 * context's step map through isExecute.
 */
package kd.bos.mc.validate.validator.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.common.entity.validate.ValidateCategory;
import kd.bos.mc.common.entity.validate.ValidateJob;
import kd.bos.mc.common.entity.validate.ValidateType;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.AdvanceConfigHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.validate.service.ValidateContext;
import kd.bos.mc.validate.validator.IValidator;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 配置信息检测：集群高级配置、升级步骤与补丁内容、应用仓库及静态资源仓库配置
 */
public class ConfigValidator extends AbstractValidator implements IValidator {

    @Override
    public ValidateCategory category() {
        return ValidateCategory.CATEGORY_CONFIG;
    }

    @Override
    public List<ValidateType> validateTypes() {
        List<ValidateType> validateTypes = new ArrayList<>(4);
        validateTypes.add(ValidateType.TYPE_UPGRADE_CONFIG);
        validateTypes.add(ValidateType.TYPE_UPGRADE_STEP);
        validateTypes.add(ValidateType.TYPE_APP_STOCK_CONFIG);
        validateTypes.add(ValidateType.TYPE_RS_STOCK_CONFIG);
        return validateTypes;
    }

    @Override
    public void validate(ValidateContext context, ValidateJob job) {
        switch (job.getTypeNumber()) {
            case "upgrade_config":
                this.upgradeConfigValidate(context, job);
                break;
            case "upgrade_step":
                this.upgradeStepValidate(context, job);
                break;
            case "app_stock_config":
                this.appStockValidate(context, job);
                break;
            case "rs_stock_config":
                this.rsStockValidate(context, job);
                break;
            default:
                // An unrecognised type is treated as passed.
                this.success(job);
                break;
        }
    }

    /**
     * 集群高级配置的取值须与默认值同类：开关为true/false，数值为非负整数
     */
    private void upgradeConfigValidate(ValidateContext context, ValidateJob job) {
        // Every configured key is checked, not only keys that have defaults, and results follow
        // the map's iteration order.
        Map<String, String> configs = EnvironmentService.getClusterAdvanceCfgMap(context.getClusterId());
        List<String> errors = new ArrayList<>();
        for (Map.Entry<String, String> config : configs.entrySet()) {
            String key = config.getKey();
            String value = config.getValue();
            // A setting's expected kind comes from its default: a default of exactly true or false
            // makes it a switch, and an all-digit default makes it numeric. A key with no default
            // (null) is not checked.
            String defaultValue = AdvanceConfigHelper.DEFAULT_MAP.get(key);
            boolean isSwitch = "true".equals(defaultValue) || "false".equals(defaultValue);
            // Switch values are compared ignoring case, so TRUE passes and yes fails; the else-if
            // means a switch key is never also tested as a number.
            if (isSwitch && !"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                errors.add(String.format("配置项[%s]的值[%s]不合法，应为true或false", key, value));
            } else if (NumberUtils.isDigits(defaultValue) && !NumberUtils.isDigits(value)) {
                errors.add(String.format("配置项[%s]的值[%s]不合法，应为非负整数", key, value));
            }
        }
        if (errors.isEmpty()) {
            this.success(job);
        } else {
            this.error(job, new ErrorCode("MC-002-001", "集群高级配置有误：\n" + String.join("\n", errors)));
        }
    }

    /**
     * 补丁中的内容须有对应的升级步骤执行：全部无法执行为失败，部分无法执行为警告
     */
    private void upgradeStepValidate(ValidateContext context, ValidateJob job) {
        PatchInfo patchInfo = context.getPatchInfo();
        Map<String, String> steps = context.getExecuteSteps();
        boolean hasJar = CollectionUtils.isNotEmpty(patchInfo.getJarZips());
        boolean hasStaticRs = MapUtils.isNotEmpty(patchInfo.getStaticRs());
        boolean hasDm = CollectionUtils.isNotEmpty(patchInfo.getDms());
        // Jars count as applied when either the app-store update step or the hot-swap step is
        // selected.
        boolean execJar = isExecute(steps, UpgradeUtil.MC_UPGRADE_APPSTORE) || isExecute(steps, UpgradeUtil.MC_UPGRADE_JARHOTSWAP);
        boolean execStaticRs = isExecute(steps, UpgradeUtil.MC_UPGRADE_STATICRESOURCE);
        boolean execDm = isExecute(steps, UpgradeUtil.MC_UPGRADE_DATACENTER);

        List<String> skipped = new ArrayList<>(3);
        if (hasJar && !execJar) {
            skipped.add("补丁包含jar包，但升级选项未开启应用仓库更新或热部署，jar包不会被更新");
        }
        if (hasStaticRs && !execStaticRs) {
            skipped.add("补丁包含静态资源，但升级选项未开启静态资源更新，静态资源不会被更新");
        }
        if (hasDm && !execDm) {
            skipped.add("补丁包含数据中心升级内容(DM)，但升级选项未开启数据中心升级，DM不会被执行");
        }
        // A patch with none of the three content kinds, or with every present kind covered,
        // passes.
        if (skipped.isEmpty()) {
            this.success(job);
            return;
        }
        // && binds tighter than ||, so this is true when at least one present kind will be
        // applied. E.g. jars covered but static resources not gives warning MC-002-002, while jars
        // alone with no jar step gives error MC-002-003.
        boolean executable = hasJar && execJar || hasStaticRs && execStaticRs || hasDm && execDm;
        String message = String.join("\n", skipped);
        if (executable) {
            this.warning(job, new ErrorCode("MC-002-002", message));
        } else {
            this.error(job, new ErrorCode("MC-002-003", "补丁内容均不在本次升级步骤中：\n" + message));
        }
    }

    /**
     * 更新应用仓库时，须配置应用仓库路径、地址，Linux应用仓库须配置完整的机器信息
     */
    private void appStockValidate(ValidateContext context, ValidateJob job) {
        // When the app-store step is not selected the check is skipped entirely and the item
        // passes.
        if (!isExecute(context.getExecuteSteps(), UpgradeUtil.MC_UPGRADE_APPSTORE)) {
            this.success(job);
            return;
        }
        List<String> errors = new ArrayList<>(3);
        String path = context.getAppstorePath();
        if (StringUtils.isBlank(path)) {
            errors.add("集群未配置应用仓库路径");
        }
        if (StringUtils.isBlank(context.getAppStoreUrl())) {
            errors.add("集群未配置应用仓库地址");
        }
        // Machine details are needed only for a path that is not a Windows local path, on a
        // cluster not deployed with nginx; short-circuiting means checkMachineInform runs only in
        // that case.
        if (!Tools.isWindowsLoaclPath(path) && !UploadUtils.isDeployNginxServer(context.getClusterId())
                && !MachineService.checkMachineInform(context.getAppstoreMachine())) {
            errors.add("集群应用仓库机器信息不完整(IP、端口、用户名)");
        }
        if (errors.isEmpty()) {
            this.success(job);
        } else {
            this.error(job, new ErrorCode("MC-002-004", String.join("\n", errors)));
        }
    }

    /**
     * 更新静态资源时，须配置静态资源路径，非nginx部署须配置完整的静态资源机器信息
     */
    private void rsStockValidate(ValidateContext context, ValidateJob job) {
        // Same gating as the app-store check, but on the static-resource step.
        if (!isExecute(context.getExecuteSteps(), UpgradeUtil.MC_UPGRADE_STATICRESOURCE)) {
            this.success(job);
            return;
        }
        List<String> errors = new ArrayList<>(2);
        if (StringUtils.isBlank(context.getStaticRsPath())) {
            errors.add("集群未配置静态资源路径");
        }
        // Unlike the app-store check, a local path does not waive the machine check here; only an
        // nginx deployment does.
        if (!UploadUtils.isDeployNginxServer(context.getClusterId())
                && !MachineService.checkMachineInform(context.getStaticRsMachine())) {
            errors.add("集群静态资源机器信息不完整(IP、端口、用户名)");
        }
        if (errors.isEmpty()) {
            this.success(job);
        } else {
            this.error(job, new ErrorCode("MC-002-005", String.join("\n", errors)));
        }
    }

    private static boolean isExecute(Map<String, String> steps, String step) {
        // A step missing from the map passes null to needToExecute.
        return UpgradeUtil.needToExecute(steps.get(step));
    }
}
