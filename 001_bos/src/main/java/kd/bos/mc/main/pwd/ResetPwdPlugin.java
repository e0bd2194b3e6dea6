/*
 * Handles the OK button of a change-password dialog. After the base checks and a non-empty old
 * password, it rejects a new password equal to the old one or to the initial password. It then
 * verifies the old password under a per-user retry lock and saves. Page cache flags carry the
 * outcome to beforeClosed, which may log the user out and returns the new password to the parent
 * only after a successful change.
 */
package kd.bos.mc.main.pwd;

import java.util.EventObject;

import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.mc.mode.User;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.util.StringUtils;

/**
 * 重置密码的插件
 */
public class ResetPwdPlugin extends AbstractPwdPlugin {

	@Override
	public void click(final EventObject evt) {
		Object source = evt.getSource();
		if (source instanceof Button) {
			Button btn = (Button) evt.getSource();
			String key = btn.getKey();
			if ("btnok".equals(key)) {
				final UserLock userLock = new UserLock(getUserId());

				// 简单校验所有输入框输入
				if (!doValidate()) {
					showAllTips();
					getView().showTipNotification("请按要求输入密码。");
					return;
				}

				String originPwd = getOriginPwd();
				String confirmPwd = getConfirmPwd();
				if (originPwd.equals(confirmPwd)) {
					getView().showTipNotification("输入新旧密码不能相同。");
					return;
				}

				if (PwdValidator.isOriginPwd(confirmPwd)) {
					getView().showTipNotification("不可设置为初始密码，请重新设置密码。");
					return;
				}
				changePwd(userLock);
			}
		}
	}

	/**
	 * A successful save releases the lock. A wrong old password leaves the lock held and reports
	 * the remaining tries; when none remain, it records the lock time and asks the user to wait
	 * for the default timeout.
	 */
	private void changePwd(UserLock userLock) {
		if (userLock.tryLock()) {
			if (PwdValidator.isRightOldPwd(getOriginPwd(), getUserId())) {
				// Setting signLogout to false on success keeps beforeClosed from logging out, and
				// pwdChanged lets it hand the new password back.
				getPageCache().put("signLogout", "false");
				getPageCache().put("pwdChanged", "true");
				// 调用doSave方法保存
				doSave(getUserId(), getConfirmPwd());
				userLock.releaseLock();
			} else {
				int leaseTryCount = userLock.getLeaseTryCount();
				if (leaseTryCount == 0) {
					userLock.markLockTime();
					getView().showTipNotification(String.format("输入旧密码不正确，请%s分钟后重试。", UserLock.getDefaultTimeoutMin()));
				} else {
					getView().showTipNotification(String.format("输入旧密码不正确，剩余尝试次数%s次。", leaseTryCount));
				}
			}
		} else {
			long leaseLockTime = userLock.getLeaseLockTime();
			// Converts milliseconds to whole minutes and drops any whole hours: 150000 ms gives
			// 150 s, 150 % 3600 = 150, and 150 / 60 = 2.
			long min = leaseLockTime / 1000 % 3600 / 60;
			getView().showTipNotification(String.format("超过最大重试次数，请联系管理员修改密码或%s分钟后重试。", min));
		}
	}

	@Override
	protected void addLog() {
		long userId = this.getUserId();
		User user = UserUtils.getUser(userId);
		Tools.addLog("mc_change_pwd", "修改密码",
				String.format("修改用户[%s(手机号:%s)]密码成功", user.getName(), UserUtils.getSensitivePhone(user.getPhone())));
	}

	@Override
	protected void afterUpdatePwd() {
		UserUtils.resetInitialPwdSign(getUserId());
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		if (Boolean.parseBoolean(getPageCache().get("signLogout"))) {
			CommonUtils.logout(getView());
		}
		// 仅在旧密码校验通过、密码已修改时回传新密码
		if (Boolean.parseBoolean(getPageCache().get("pwdChanged"))) {
			getView().returnDataToParent(getConfirmPwd());
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Replaces the base setup, so the panels are not hidden here. The logout flag comes from
		// the custom parameter "logout" and is false when that parameter is absent or not "true".
		getPageCache().put("signLogout", String.valueOf(isLogout()));
	}

	private boolean isLogout() {
		String logout = (String) getView().getFormShowParameter().getCustomParam("logout");
		return Boolean.parseBoolean(logout);
	}
	
	@Override
	protected boolean doValidate() {
		return super.doValidate() && StringUtils.isNotEmpty(getOriginPwd());
	}	

	private String getOriginPwd() {
		return (String) getModel().getValue("textfield");
	}
}
