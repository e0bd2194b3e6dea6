/*
 * Shows a dialog that re-checks a user's password, identified by the "userId" show parameter, with
 * attempts limited through UserLock. On opening, it shows the user name and disables input if no
 * attempts remain. On OK, doCheck counts the attempt, verifies the password and, on success,
 * returns "formId__CHECKER_SPIT__openType" to the parent and closes. Five wrong entries set a lock
 * time, log the user off and disable the form.
 */
package kd.bos.mc.main.pwd;

import java.util.EventObject;

import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.mode.User;
import kd.bos.mc.utils.SessionHelper;
import kd.bos.mc.utils.UserUtils;

/**
 * 用户二次校验的插件
 * 
 */

public class UserSecondCheckerPlugin extends AbstractFormPlugin {
	/**
	 * The user name is shown in "textfield1", and the password is typed into "textfield".
	 */
	private static final String FIELD_USER_NAME = "textfield1";
	private static final String FIELD_PWD = "textfield";
	private static final String BTN_OK = "btnok";

	@Override
	public void registerListener(EventObject e) {
		// Cancel is registered too, but click() acts only on BTN_OK.
		this.addClickListeners(new String[] { "btncancel", BTN_OK });
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		User user = UserUtils.getUser(getUserId());
		this.getModel().setValue(FIELD_USER_NAME, user.getName());
		
		// 判断用户是否还有尝试次数，没有提示已经禁用
		UserLock userLock = new UserLock(user.getId());
		// A count of 5 or more leaves a lease of 0 or less, so the form opens already disabled.
		if (userLock.getLeaseTryCount() <= 0) {
			forbiddenOperation(userLock);
		}
	}

	@Override
	public void click(EventObject evt) {
		Object source = evt.getSource();
		if (source instanceof Button) {
			Button btn = (Button) evt.getSource();
			String key = btn.getKey();
			if (BTN_OK.equals(key)) {
				final long userId = getUserId();
				// A fresh UserLock per click is enough because the attempt state lives in the
				// shared cache.
				if (doCheck(userId, new UserLock(userId))) {
					getView().returnDataToParent(returnData());
					getView().close();
				}
			}
		}
	}
	
	/**
	 * 设置为禁止操作状态
	 * @param userLock
	 */
	private void forbiddenOperation(UserLock userLock) {
		// 剩余锁定时间
		long leaseLockTime = userLock.getLeaseLockTime();
		// Converts the remaining milliseconds to whole minutes; for example, 1,500,000 ms gives
		// 1500 s, then 1500 % 3600 = 1500, then 25 minutes. Integer division truncates, so under a
		// minute shows 0, as does a missing lock-time entry.
		long min = ((leaseLockTime / 1000) % 3600) / 60;
		getView().showErrorNotification(
				String.format("校验操作已被锁定，请%s分钟后重试。", min));
		getView().setEnable(false, FIELD_PWD, BTN_OK);
	}
	
	private String getPwd() {
		return (String) getModel().getValue(FIELD_PWD);
	}
	
	private boolean doCheck(long userId, UserLock userLock) {
		// tryLock counts the attempt before the password is checked, so even a correct entry is
		// counted until releaseLock clears it. On the fifth wrong entry the count is 5 and the
		// lease is 0, which triggers the lock branch. A false from tryLock means the limit was
		// already passed and only logs the user off.
		if (userLock.tryLock()) {
			if (PwdValidator.isRightOldPwd(getPwd(), userId)) {
				userLock.releaseLock();
				return true;
			} else {
				int leaseTryCount = userLock.getLeaseTryCount();
				if (leaseTryCount == 0) {
					userLock.markLockTime();
					getView().showTipNotification(String.format("输入密码不正确，请%s分钟后重试。", UserLock.getDefaultTimeoutMin()));
					// 禁止操作
					SessionHelper.logoff(userId);
					forbiddenOperation(userLock);
				} else {
					getView().showTipNotification(String.format("输入密码不正确，剩余尝试次数%s次。", leaseTryCount));
				}
				return false;
			}
		} else {
			// 异常登陆情况处理，超过限制还有数据提交，退到登陆页面
			SessionHelper.logoff(userId);
			return false;
		}
	}
	
	private long getUserId() {
		// The "userId" parameter must be a numeric string; null or text makes parseLong throw
		// NumberFormatException.
		return Long.parseLong((String)getView().getFormShowParameter().getCustomParam("userId"));
	}

	private String returnData() {
		// String concatenation turns a missing parameter into "null" on either side of the
		// separator.
		return getView().getFormShowParameter().getCustomParam("formId") + "__CHECKER_SPIT__"
				+ getView().getFormShowParameter().getCustomParam("openType");
	}
}
