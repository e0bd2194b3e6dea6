/*
 * Form plugin that lets a user pick a person and make them the system administrator when none is
 * set up. On OK, the selection is checked, and a Yes/No prompt is shown whose callback id carries
 * the chosen user id. On Yes, the callback checks again that no administrator exists, assigns the
 * user, closes the form and sends a form action to the parent view. Closing logs the user out
 * unless an administrator now exists.
 */
package kd.bos.mc.permit;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.mode.User;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.UserUtils;

/**
 * 指定管理员
 */
public class AssignAdmin extends AbstractFormPlugin {
    private static final String FIELD_ADMIN_F7 = "basedatafield";
    private static final String BTN_OK = "btnok";
    private static final String CB_PRE_CONFIRM_ADMIN = "confirm_admin";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getView().showTipNotification("检测到未配置管理员，请配置系统管理员。", 10000);
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        String opKey = btn.getKey();
        if (BTN_OK.equals(opKey)) {
            // The key BTN_OK comes from registerListener.
            DynamicObject adminObj = (DynamicObject) getModel().getValue(FIELD_ADMIN_F7);
            if (Objects.isNull(adminObj)) {
                getView().showTipNotification("请选择需要设置为管理员的人员。");
                return;
            }
            // The primary key is cast straight to long, so the F7 field must hold a record with a
            // numeric key.
            long adminId = (long) adminObj.getPkValue();
            if (UserUtils.isGuestUser(adminId)) {
                getView().showErrorNotification("游客用户不可被设置为管理员。");
                return;
            }

            showConfirmAdmin(adminId);
        }
    }

    // 确认允许指定的用户为管理员
    private void showConfirmAdmin(long userId) {
        User user = UserUtils.getUser(userId);
        // The user id rides on the callback id, so 42 gives "confirm_admin42", which
        // confirmCallBack parses back.
        getView().showConfirm(String.format("确认设置用户%s(手机号:%s)为管理员？", user.getName(), user.getPhone()),
                "",
                MessageBoxOptions.YesNo,
                ConfirmTypes.Default,
                new ConfirmCallBackListener(CB_PRE_CONFIRM_ADMIN + userId, this));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        if (MessageBoxResult.Yes.equals(evt.getResult())) {
            String cbId = evt.getCallBackId();
            // An administrator may have been set while the prompt was open, so this check runs
            // again at confirm time.
            if (UserUtils.hasAdmin()) {
                getView().showTipNotification("已存在管理员，请点击‘取消’按钮退出系统。");
                return;
            }
            if (UserUtils.assignAdmin(Long.parseLong(cbId.replace(CB_PRE_CONFIRM_ADMIN, "")))) {
                // close() runs beforeClosed, which now finds an administrator and returns
                // "checkPwd" rather than logging out.
                getView().close();
                IFormView parentView = getView().getParentView();
                getView().sendFormAction(parentView);
            } else {
                getView().showErrorNotification("管理员信息设置失败，请查看日志分析。");
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Any close with no administrator logs out, including a cancel.
        if (!UserUtils.hasAdmin()) {
            CommonUtils.logout(getView());
        } else {
            getView().returnDataToParent("checkPwd");
        }
    }
}
