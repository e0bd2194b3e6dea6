/*
 * Validates the upgrade option form: at least one of four upgrade items must be selected, an
 * optional dm priority list must be at most 100 characters and pass the format check, and the dm
 * timeout must be positive. The first failing check shows a tip on the view and returns false.
 */
package kd.bos.mc.upgrade.flow.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.mc.upgrade.UpgradeUtil;

public class UpgradeOptionHelper {

    public static boolean validate(IFormView view, DynamicObject dataEntity) {
        boolean upgradeAppstore = dataEntity.getBoolean("upgrade_appstore");
        boolean upgradeStaticRs = dataEntity.getBoolean("upgrade_static_resource");
        boolean upgradeDatacenter = dataEntity.getBoolean("upgrade_datacenter");
        boolean upgradeMeta = dataEntity.getBoolean("upgrade_metadata");

        // 校验是否选择了升级项目
        if (!upgradeAppstore && !upgradeStaticRs && !upgradeDatacenter && !upgradeMeta) {
            view.showTipNotification("请先选择需要执行的升级步骤。");
            return false;
        }

        // 校验dm升级列表的长度和dm列表格式
        String priorityDm = dataEntity.getString("priority_dm_tag");
        if (StringUtils.isNotBlank(priorityDm)) {
            if(priorityDm.length() > 100){
                view.showTipNotification("业务dm包配置的长度要小于或等于100。");
                return false;
            }

            // A true result from checkDmPriorityFormat rejects the list; the length check runs
            // first, so an overlong list gets only the length message.
            if (UpgradeUtil.checkDmPriorityFormat(priorityDm)) {
                view.showTipNotification("若需要优先执行多个dm包，请用','进行分隔。");
                return false;
            }
        }

        // 校验dm升级的超时时长
        long dmTimeOut = dataEntity.getLong("dm_timeout");
        // Zero or negative minutes both fail.
        if(dmTimeOut <= 0){
            view.showTipNotification("dm升级的超时时间要大于0分钟。");
            return false;
        }

        return true;
    }
}
