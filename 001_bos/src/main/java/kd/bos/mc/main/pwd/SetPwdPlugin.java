/*
 * Drives a set-password form. When the form's data is created, it copies the userName passed by
 * the opener into the "textfield" field. A click on "btnok" validates the input, refuses the
 * initial password and saves for a non-zero user id. It then hands the confirmed password back to
 * the parent form, closes the form, logs the user's sessions off and clears that user's UserLock
 * attempt counters. Validation, saving and the confirm value come from AbstractPwdPlugin, and
 * afterUpdatePwd and addLog override hooks declared there.
 */
package kd.bos.mc.main.pwd;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Button;
import kd.bos.log.LoggerBuilder;
import kd.bos.login.CacheLoginData;
import kd.bos.mc.mode.User;
import kd.bos.mc.utils.SessionHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;

import org.slf4j.Logger;

/**
 * 设置密码插件
 *
 */
public class SetPwdPlugin extends AbstractPwdPlugin {
    private static final Logger logger = LoggerBuilder.gotLogger(SetPwdPlugin.class);

    @Override
	public void afterCreateNewData(EventObject e) {
        // The name stored here is read back by unlock() to build the login-lock cache key, so it
        // must stay in "textfield".
        String userName = (String) getView().getFormShowParameter().getCustomParam("userName");
        getModel().setValue("textfield", userName);
    }

    @Override
	public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button)evt.getSource();
            String key = btn.getKey();
            if ("btnok".equals(key)) {
                // A failed validation stops here, before any save, write-back or logoff.
                if (!doValidate()) {
                    showAllTips();
                    getView().showTipNotification("请按要求输入密码。");
                    return;
                }
                String confirmPwd = getConfirmPwd();
				// This is checked only after format validation, so a well-formed password equal to
				// the initial one is still refused before anything is saved.
				if (PwdValidator.isOriginPwd(confirmPwd)) {
					getView().showTipNotification("不可设置为初始密码，请重新设置密码。");
					return;
				}
                long userId = getUserId();
                // A zero user id skips the save, but the password is still returned to the parent
                // and the form closed below.
                if (userId != 0L) {
                    doSave(userId, confirmPwd);
                }
                writeBackPwd();
                // Logoff runs before the counter reset, so an exception in logoff also skips the
                // reset. Either failure is only logged with the user id, and the click completes.
                try {
                	SessionHelper.logoff(userId);
                	resetRetryCount(userId);
                } catch (Exception e) {
                	logger.error("clean user cache error, userId:{}", userId, e);
                }
            }
        }
    }
    
    /**
     * Removing both the counter and the lock-time entries lets a later UserSecondCheckerPlugin
     * dialog for this user start again with all five attempts.
     */
    private void resetRetryCount(long userId) {
    	UserLock userLock = new UserLock(userId);
    	userLock.releaseLock();
    }
    
    @Override
    protected void afterUpdatePwd() {
        // Both steps run only when UserUtils.isAdmin() returns true. setInitialPwdSign receives
        // the edited user's id, while unlock() works from the user name held in the form.
        if (UserUtils.isAdmin())
            UserUtils.setInitialPwdSign(getUserId());
        if (UserUtils.isAdmin())
        	unlock();
    }
    
    @Override
    protected void addLog() {
        // The user is looked up again by id so that the name and the phone, as returned by
        // UserUtils.getSensitivePhone, go into the "mc_set_pwd" log entry.
        long userId = getUserId();
        User user = UserUtils.getUser(userId);
        Tools.addLog("mc_set_pwd", "设置密码", 
        		String.format("设置用户%s(手机号:%s)密码成功",
                user.getName(), UserUtils.getSensitivePhone(user.getPhone())));
    }
    
    private void writeBackPwd() {
    	String confirmPwd = getConfirmPwd();
    	getView().returnDataToParent(confirmPwd);
    	getView().close();
    }
    
    private void unlock() {
       	DynamicObject secUser = getModel().getDataEntity();
       	String username = secUser.getString("textfield");
       	StringBuilder key = new StringBuilder();
       	String mcAccountId = RequestContext.get().getAccountId();
       	// The key is the account id, then "_MC_", then the user name. For example, account a1 and
       	// user admin give "a1_MC_admin", which is removed from the "lock_user" login cache.
       	key.append(mcAccountId).append("_MC_").append(username);
       	CacheLoginData.remove("lock_user", key.toString());
	}
}
