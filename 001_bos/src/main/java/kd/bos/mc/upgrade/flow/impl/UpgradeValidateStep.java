/*
 * Third wizard step, which allows moving on only after validation passes. canNext needs a SUCCESS
 * or WARNING status, then cluster upgrade permission, then that neither the MC environment itself
 * nor the target environment is already upgrading. It stops at the first failing check and shows a
 * notification. addParams caches the task's primary key as "taskId". removeParams clears the
 * data-center and option entries written by the option step before returning to it.
 */
package kd.bos.mc.upgrade.flow.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.Constants;
import kd.bos.mc.common.enums.ValidateStatus;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.upgrade.UpgradeUtil;

/**
 * 第三步：校验
 *
 */
public class UpgradeValidateStep extends AbstractStep {

    @Override
    public boolean canNext() {
        // String.valueOf turns a null status into "null", which matches neither accepted code and
        // so fails the check.
        String status = String.valueOf(this.getView().getModel().getValue("status"));
        // A WARNING status counts as passed, the same as SUCCESS.
        if (StringUtils.equals(status, ValidateStatus.SUCCESS.getCode()) ||
                StringUtils.equals(status, ValidateStatus.WARNING.getCode())) {
            //检查是否有升级权限
            boolean hasUpgradePerm = PermissionServiceHelper.clusterUpdate();
            if (!hasUpgradePerm) {
                this.getParentView().showErrorNotification("当前用户无该集群的升级权限，请授予后再重试。");
                return false;
            }

            //检查是否正在升级 MC 自身环境
            boolean isMcSelfUpdating = UpgradeUtil.isUpdating(Constants.MC_SELF_ENV_ID);
            if (isMcSelfUpdating) {
                this.getParentView().showTipNotification("当前正在进行自升级操作，请等待升级完成。");
                return false;
            }

            //检查这个环境是否在升级中
            long envId = (long) this.getView().getModel().getValue("envid");
            boolean isUpdating = UpgradeUtil.isUpdating(envId);
            if (isUpdating) {
                this.getParentView().showTipNotification("环境正在升级中，无法操作，请升级结束后重试。");
                return false;
            }
            return true;
        }
        // Any status other than SUCCESS or WARNING ends here with the validation-failed tip.
        this.getParentView().showTipNotification("升级校验未通过，无法进行升级。");
        return false;
    }

    /**
     * The task's primary key is cached as a string under "taskId".
     */
    @Override
    public void addParams() {
        super.addParams();
        DynamicObject task = this.getView().getModel().getDataEntity(true);
        this.addCustomParam("taskId", String.valueOf(task.getPkValue()));
    }

    /**
     * Clears "dcIds" and "upgradeOption", the entries written by the option step's addParams, when
     * going back to it.
     */
    @Override
    public void removeParams() {
        super.removeParams();
        this.removeCustomParam("dcIds");
        this.removeCustomParam("upgradeOption");
    }

    @Override
    public String getPreviousTab() {
        return "step_option";
    }

    @Override
    public String getNextTab() {
        return "step_upgrade";
    }

}
