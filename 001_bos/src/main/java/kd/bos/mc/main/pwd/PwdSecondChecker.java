/*
 * Opens the mc_second_checker form as a modal dialog for a user, passing the form and the open
 * type that asked for the check, and routes its close to the caller's plugin under CALLBACK_ID.
 * The static getters parse returned text of the shape formId + SEPARATOR + openType, so
 * "mc_new_user__CHECKER_SPIT__view" gives "mc_new_user" and "view".
 */
package kd.bos.mc.main.pwd;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.util.StringUtils;

public class PwdSecondChecker {

    // 需要二次校验的行为
    public static final String[] CHECK_FORMS = new String[]{"mc_new_user", "mc_kms_entity"};

    // 二次校验单据
    public static final String FORM_ID = "mc_second_checker";

    // 二次校验回调ID
    public static final String CALLBACK_ID = "pwd_second_checker_callback";

    // 分隔标志
    public static final String SEPARATOR = "__CHECKER_SPIT__";

    public static void showUserSecondCheck(IFormView view, IFormPlugin formPlugin, String formId, String openType, long userId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(PwdSecondChecker.FORM_ID);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(formPlugin, PwdSecondChecker.CALLBACK_ID));
        parameter.setCustomParam("userId", String.valueOf(userId));
        parameter.setCustomParam("formId", formId);
        parameter.setCustomParam("openType", openType);
        view.showForm(parameter);
    }

    public static String getFormId(String returnData) {
        // The separator contains no regex metacharacters, so split matches it literally. Text
        // without it, or with nothing after it such as "abc__CHECKER_SPIT__", splits into one
        // element and yields an empty result.
        String[] split = returnData.split("__CHECKER_SPIT__");
        if (split.length > 1) {
            return split[0];
        }
        return StringUtils.getEmpty();
    }

    public static String getFormOpenType(String returnData) {
        String[] split = returnData.split("__CHECKER_SPIT__");
        if (split.length >= 2) {
            return split[1];
        }
        return StringUtils.getEmpty();
    }
}
