/*
 * Base form plugin for password dialogs that gives live feedback on two fields, textfield1 for the
 * password and textfield2 for the confirmation. Each edit of the password refreshes a three-rule
 * checklist in htmlap inside flexpanelap. Each edit of the confirmation shows or hides the
 * mismatch message in flexpanelap1. Subclasses call doValidate on confirm and then doSave, which
 * updates the password through UserService and runs the afterUpdatePwd and addLog hooks, both of
 * which are empty here.
 */
package kd.bos.mc.main.pwd;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.service.UserService;
import kd.bos.util.StringUtils;

/**
 * 修改密码，重置密码，自定义添加密码的基类
 */
class AbstractPwdPlugin extends AbstractFormPlugin {

    /**
     * Format templates for one checklist line: a check mark or a cross, followed by the rule text.
     */
    protected static final String SUCCESS = "<div><font color=#1BA854>\u2714</font> %s</div>";
    protected static final String ERROR = "<div><font color=#FB2323>\u2716</font> %s</div>";

    protected static final String FIELD_PSD = "textfield1";
    protected static final String FIELD_CONFIRM_PSD = "textfield2";

    protected long getUserId() {
        // The user id arrives as a string custom parameter named userId, which is how
        // PwdSecondChecker sets it; a missing or non-numeric value makes parseLong throw.
        return Long.parseLong((String) getView().getFormShowParameter().getCustomParam("userId"));
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btncancel", "btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 默认隐藏
        getView().setVisible(false, new String[]{"flexpanelap", "flexpanelap1"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (FIELD_PSD.equals(name)) {
            // The checklist panel is shown on every edit and hidden again just below if the field
            // was cleared.
            getView().setVisible(true, new String[]{"flexpanelap"});
            // 密码框
            String pwd = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isEmpty(pwd)) {
                getView().setVisible(false, new String[]{"flexpanelap"});
            }
            if (!PwdValidator.isLegalChar(pwd)) {
                getView().showTipNotification("密码仅支持由数字、字母和指定特殊符号组成，请重新输入密码。", 10000);
                // Both fields are cleared between beginInit and endInit, so the resets are made as
                // model initialization rather than as new user edits; updateView then pushes the
                // cleared values to the page.
                getModel().beginInit();
                getModel().setValue(FIELD_PSD, StringUtils.getEmpty());
                getModel().setValue(FIELD_CONFIRM_PSD, StringUtils.getEmpty());
                getView().setVisible(false, new String[]{"flexpanelap1"});
                getModel().endInit();

                getView().updateView();
            }
            Html htmlap = getControl("htmlap");
            htmlap.setConent(createTipContent(pwd));
        } else if (FIELD_CONFIRM_PSD.equals(name)) {
            // 二次输入密码的控件
            String confirmPwd = (String) e.getChangeSet()[0].getNewValue();
            String pwd = getNewPwd();
            if (!isSamePwd(pwd, confirmPwd)) {
                // 提示
                tipsNotTheSamePwd();
            } else {
                // 隐藏
                getView().setVisible(false, new String[]{"flexpanelap1"});
            }
        }
    }

    /**
     * 校验密码（两次输入一致性，密码合法性）
     *
     * @return
     */
    protected boolean doValidate() {
        String confirmPwd = getConfirmPwd();
        String pwd = (String) getModel().getValue(FIELD_PSD);
        // The mismatch check runs first, so a null confirmation never reaches the length checks.
        // Length must be 8 to 16 inclusive, so 8 characters pass and 17 fail.
        return isSamePwd(pwd, confirmPwd) && PwdValidator.notAroundWithBlank(confirmPwd) && 8 <= confirmPwd.length()
                && confirmPwd.length() <= 16 && PwdValidator.composeValidate(confirmPwd);
    }

    /**
     * 获取二次密码
     *
     * @return
     */
    protected String getConfirmPwd() {
        return (String) getModel().getValue(FIELD_CONFIRM_PSD);
    }

    /**
     * 获取输入密码
     *
     * @return
     */
    protected String getNewPwd() {
        return (String) getModel().getValue(FIELD_PSD);
    }

    /**
     * 密码不一致
     */
    protected void tipsNotTheSamePwd() {
        getView().setVisible(true, new String[]{"flexpanelap1"});
        Html htmlap1 = getControl("htmlap1");
        String content = String.format(ERROR, "两次输入密码不一致");
        htmlap1.setConent(content);
    }

    /**
     * @param userId     用户id
     * @param confirmPwd 密码
     */
    protected void doSave(long userId, String confirmPwd) {
        IFormView parentView = getView().getParentView();
        // Notifications go to the parent view because this dialog is closed at the end whether or
        // not the update succeeded.
        if (UserService.updatePwd(userId, confirmPwd)) {
            afterUpdatePwd();
            addLog();
            parentView.showSuccessNotification("修改密码成功!");
        } else {
            parentView.showErrorNotification("修改密码失败，请联系管理员查看后台日志。");
        }
        getView().close();
    }

    protected void addLog() {
    }

    protected void afterUpdatePwd() {
    }

    /**
     * 获取输入密码及重复密码一致性
     *
     * @return
     */
    protected boolean isSamePwd(String pwd, String confirmPwd) {
        // An empty first password never counts as matching, even when the confirmation is also
        // empty.
        if (StringUtils.isEmpty(pwd)) {
            return false;
        }
        return pwd.equals(confirmPwd);
    }

    /**
     * 构造密码提示关联的html文本内容
     *
     * @param pwd
     * @return
     */
    protected String createTipContent(String pwd) {
        // An empty password yields empty content, which blanks the checklist.
        if (StringUtils.isEmpty(pwd)) {
            return StringUtils.getEmpty();
        }
        StringBuilder sb = new StringBuilder();
        if (PwdValidator.notAroundWithBlank(pwd)) {
            sb.append(String.format(SUCCESS, "前后不能包括空格")).append("\n");
        } else {
            sb.append(String.format(ERROR, "前后不能包括空格")).append("\n");
        }

        // Uses the same limits as doValidate, checked here to choose the line's mark.
        if (8 <= pwd.length() && pwd.length() <= 16) {
            sb.append(String.format(SUCCESS, "长度为8-16个字符")).append("\n");
        } else {
            sb.append(String.format(ERROR, "长度为8-16个字符")).append("\n");
        }
        if (PwdValidator.composeValidate(pwd)) {
            sb.append(String.format(SUCCESS, "必须包含大、小写字母、数字、特殊字符中至少三种"));
        } else {
            sb.append(String.format(ERROR, "必须包含大、小写字母、数字、特殊字符中至少三种"));
        }
        return sb.toString();
    }

    /**
     * 显示密码规范校验的结果
     */
    protected void showAllTips() {
        // Called after failed validation so that the mismatch message and the checklist both show
        // the current values at once.
        String confirmPwd = getConfirmPwd();
        String pwd = getNewPwd();
        if (!isSamePwd(pwd, confirmPwd)) {
            // 提示
            tipsNotTheSamePwd();
        }
        Html htmlap = getControl("htmlap");
        htmlap.setConent(createTipContent(pwd));
    }
}
