/*
 * Drives the upgrade history list page. It swaps in UpgradeHistoryCustomListDataProvider and
 * limits rows by an envid filter. Row packaging, the detail, restart and rollback operations and
 * confirmed message-box callbacks are passed to UpgradeLogUtil against the billlistap list. The
 * refresh operation reloads that list.
 */
package kd.bos.mc.upgrade;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.UpgradeLogUtil;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;

import org.slf4j.Logger;

/**
 * @Description: 升级历史列表页面
 */
public class UpgradeHistoryListPlugin extends AbstractListPlugin {
	private static final long TRY_LOCK_TIMEOUT = 5000;
	private static final Logger LOGGER = LoggerBuilder.gotLogger(UpgradeHistoryListPlugin.class);

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		UpgradeLogUtil.customPackageData(e,"op");
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// An envIds page parameter takes precedence. Otherwise normal users see only the clusters
		// granted by PermissionServiceHelper, and all other users get no envid filter.
		String envIds = (String)getView().getFormShowParameter().getCustomParam("envIds");
		if(StringUtils.isNotEmpty(envIds)){
			List<Long> clusterIds = CommonUtils.getIds(envIds);
			QFilter filter = new QFilter("envid", "in", clusterIds);
			e.addCustomQFilter(filter);
		}else if(UserUtils.isNormalUser()){
			List<Long> clusterIds = PermissionServiceHelper.getClusterPerm();
			QFilter filter = new QFilter("envid", "in", clusterIds);
			e.addCustomQFilter(filter);
		}
	}

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
        // Replaces the provider for this list, so every page load goes through the custom row
        // adjustment.
        e.setListDataProvider(new UpgradeHistoryCustomListDataProvider());
    }

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		// A switch on a String throws NullPointerException for a null key, so operateKey must be
		// non-null here; unknown keys do nothing.
		switch (operateKey) {
		case "refresh":
			refresh();
			break;
		case "detail":
		case "restart":
		case "rollback":
			UpgradeLogUtil.operate(getView(),"billlistap",operateKey);
			break;
		default:
			break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Only a Yes answer continues; any other result ignores the callback.
		if (!MessageBoxResult.Yes.equals(e.getResult())) {
			return;
		}

		String callbackId = e.getCallBackId();
		UpgradeLogUtil.callback(getView(),"billlistap",callbackId);
	}

	/**
	 * The selection is cleared after the reload so that no row stays selected.
	 */
	private void refresh() {
		BillList list = this.getControl("billlistap");
		list.refresh();
		list.clearSelection();
	}
}
