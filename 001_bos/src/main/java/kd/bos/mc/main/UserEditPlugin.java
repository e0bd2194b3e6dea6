/*
 * Backs a user edit form. On binding it decides which controls the viewer may change, caches the
 * stored password hash, and shows masked values for the password and phone. Clicking the password
 * field opens one of two modal dialogs, whose returned password comes back through closedCallBack.
 * Before a save it validates the input and fills derived fields; after the save it copies the
 * record into mc_user, adds a perm_superuser row if none exists, and writes a log entry. The page
 * cache entry under the password key carries the real hash from binding to saving.
 */
package kd.bos.mc.main;

import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.entity.UserEntity;
import kd.bos.mc.service.UserService;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.PasswordEncryptUtil;
import kd.bos.util.StringUtils;

public class UserEditPlugin extends AbstractFormPlugin {

    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_USERNAME = "username";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_DISPLAY_PHONE = "displayphone";
    private static final String FIELD_PHONE = "phone";
    private static final String FIELD_PSD = "password";
    private static final String FIELD_GUEST = "isguest";
    private static final String FIELD_TYPE = "usertype";
    private static final String FIELD_EXPIRE_TIME = "expiretime";
    private static final String FIELD_CREATE_TIME = "createtime";
    private static final String FIELD_MODIFY_TIME = "modifytime";
    private static final String FIELD_FULL_PINYIN = "fullpinyin";
    private static final String FIELD_SIMPLE_PINYIN = "simplepinyin";
    private static final String FIELD_INITIAL_PSD = "initialpwd";
    private static final String BUTTON_SAVE = "btnsave";
    private static final String OP_SAVE = "save";
    /**
     * Controls that are enabled or disabled together by role in afterBindData. The guest flag is
     * among them, so it is disabled again separately wherever a branch must keep it locked.
     */
    private static final String[] EDIT_FIELDS = {FIELD_USERNAME, FIELD_NAME, FIELD_PHONE, FIELD_PSD, FIELD_GUEST};

    @Override
    public void registerListener(EventObject e) {
        // Only the password control gets a click listener, so click() acts on that key alone.
        addClickListeners(FIELD_PSD);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Everyone who is not an admin starts read-only. The later branch reopens the form only
        // when a normal user is viewing their own record.
        if (!UserUtils.isAdmin()) {
            // 非管理员
            // 隐藏保存按钮
            this.getView().setVisible(false, BUTTON_SAVE);
            // 禁用编辑字段
            this.getView().setEnable(false, EDIT_FIELDS);
        }
        if (isEdited()) {
            Long id = (Long) this.getModel().getValue("id");
            // 密码以云控用户（mc_user）为准，修改密码只更新 mc_user
            this.getPageCache().put(FIELD_PSD, UserService.getPSD(id));
            // The stored hash lives only in the page cache while the field shows a mask.
            // beforeDoOperation puts the cached hash back when the field value is judged to be
            // cipher text rather than a new plain password.
            this.getModel().setValue(FIELD_PSD, "******");
            this.getModel().setValue(FIELD_INITIAL_PSD, UserService.isInitialPwd(id));
            // This runs after the non-admin lock above, so it overrides that lock when users edit
            // themselves. The guest flag stays disabled so they cannot change their own type.
            if (UserUtils.isNormalUser() && id == UserUtils.getUserId()) {
                // 普通用户编辑自己
                // 显示保存按钮
                this.getView().setVisible(true, BUTTON_SAVE);
                // 启用编辑字段
                this.getView().setEnable(true, EDIT_FIELDS);
                // 禁用是否游客字段
                this.getView().setEnable(false, FIELD_GUEST);
            }
            if (UserUtils.isAdmin(id)) {
                // 编辑管理员
                // 隐藏游客字段
                this.getView().setVisible(false, FIELD_GUEST);
                // 禁用游客字段
                this.getView().setEnable(false, FIELD_GUEST);
            }
        }
        String phone = (String) this.getModel().getValue(FIELD_PHONE);
        // 显示脱敏手机号
        this.getModel().setValue(FIELD_DISPLAY_PHONE, UserUtils.getSensitivePhone(phone));
        String userType = (String) this.getModel().getValue(FIELD_TYPE);
        // 转换为是否游客字段
        this.getModel().setValue(FIELD_GUEST, String.valueOf(2).equals(userType));
        // Marks the values set during binding as not being user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (key == null) {
            return;
        }
        switch (key) {
            case FIELD_PSD:
                // The username, name and phone must be filled before a dialog opens, because the
                // dialogs receive the username and id. The password itself is not checked here,
                // since the dialog is what supplies it.
                if (!this.validateRequiredParams(false)) {
                    this.getView().showTipNotification("请先填写必录信息再设置密码。");
                    break;
                }
                // An admin editing any account other than the admin account gets the set dialog.
                // Everyone else, including an admin editing the admin account, gets the change
                // dialog.
                if (UserUtils.isAdmin() && UserUtils.getAdminId() != (Long) this.getModel().getValue("id")) {
                    // 管理员重置普通用户密码
                    this.showSetPwd();
                } else {
                    // 普通用户和管理员修改自己密码
                    this.showResetPwd();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String key = source.getOperateKey();
        if (key == null) {
            return;
        }
        switch (key) {
            case OP_SAVE:
                try {
                    // Any validation failure shows its message and cancels the save, so none of
                    // the derived fields below are written.
                    this.validate();
                } catch (Exception e) {
                    this.getView().showTipNotification(e.getMessage());
                    args.setCancel(true);
                    return;
                }
                // 用户类型，1-普通用户，2-游客，7-管理员
                Boolean isGuest = (Boolean) this.getModel().getValue(FIELD_GUEST);
                // The type is rebuilt from the checkbox on every save: checked gives 2, unchecked
                // gives 1.
                this.getModel().setValue(FIELD_TYPE, isGuest ? 2 : 1);
                // 编码为用户名
                this.getModel().setValue(FIELD_NUMBER, this.getModel().getValue(FIELD_USERNAME));
                Date now = new Date();
                if (isEdited()) {
                    this.getModel().setValue(FIELD_MODIFY_TIME, now);
                } else {
                    this.getModel().setValue(FIELD_CREATE_TIME, now);
                }
                // 简拼、全拼直接用名称
                OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue(FIELD_NAME);
                // Both pinyin fields take the name in the current locale, unchanged.
                this.getModel().setValue(FIELD_FULL_PINYIN, name.getLocaleValue());
                this.getModel().setValue(FIELD_SIMPLE_PINYIN, name.getLocaleValue());
                // 密码加密
                String password = (String) this.getModel().getValue(FIELD_PSD);
                // A plain password returned by a dialog is salted and hashed. A value judged to be
                // cipher text is swapped for the hash cached during binding.
                if (!CommonUtils.isCipherText(password)) {
                    this.getModel().setValue(FIELD_PSD, PasswordEncryptUtil.getEncryptePasswordWithSalt(password));
                } else {
                    this.getModel().setValue(FIELD_PSD, this.getPageCache().get(FIELD_PSD));
                }
                // 有效期
                this.getModel().setValue(FIELD_EXPIRE_TIME, DateUtils.getExpireTime());
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String key = source.getOperateKey();
        if (key == null) {
            return;
        }
        switch (key) {
            case OP_SAVE:
                // 同时保存到云控
                this.saveMcUser();
                // 同时保存超级管理员
                this.saveSuperUser();
                // 添加日志
                OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue(FIELD_NAME);
                // The log text uses the name in the current locale.
                Tools.addLog("mc_user", "编辑用户", String.format("编辑用户[%s]成功", name.getLocaleValue()));
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // The action ids match the CloseCallBacks created in showSetPwd and showResetPwd. An empty
        // return, as from a closed dialog, leaves the field unchanged.
        if (actionId.equals("cb_set_pwd") || actionId.equals("cb_change_pwd")) {
            String pwd = (String) event.getReturnData();
            if (StringUtils.isNotEmpty(pwd)) {
                this.getModel().setValue(FIELD_PSD, pwd);
                // Only the admin set path marks the password as initial. The change path keeps the
                // flag loaded at bind time.
                if (actionId.equals("cb_set_pwd")) {
                    // 管理员设置的密码，都是初始密码
                    this.getModel().setValue(FIELD_INITIAL_PSD, "1");
                }
            }
        }
    }

    private void validate() throws Exception {

        if (!validateRequiredParams(true)) {
            throw new Exception("必填项不能为空，请检查");
        }

        // 手机号格式校验
        String currentPhone = (String) this.getModel().getValue(FIELD_DISPLAY_PHONE);
        String phone = (String) this.getModel().getValue(FIELD_PHONE);
        if (!currentPhone.equals(UserUtils.getSensitivePhone(phone))) {
            if (!kd.bos.dataentity.utils.StringUtils.isPhoneNumberValid(currentPhone)) {
                throw new Exception("手机号格式有误，请检查");
            }
            this.getModel().setValue(FIELD_PHONE, currentPhone);
        }

        // 用户名和手机号唯一性校验
        String username = (String) this.getModel().getValue(FIELD_USERNAME);
        if (existsUser(FIELD_USERNAME, username)) {
            throw new Exception("该用户名已存在，请检查");
        }
        // The phone is read again because the step above may have replaced it.
        phone = (String) this.getModel().getValue(FIELD_PHONE);
        if (existsUser(FIELD_PHONE, phone)) {
            throw new Exception("该手机号已存在，请检查");
        }
    }

    /**
     * 判断是否从修改页打开
     */
    private boolean isEdited() {
        Long id = (Long) this.getModel().getValue("id");
        // New records have a null or zero id, and either counts as not edited.
        return id != null && id != 0;
    }

    /**
     * 检查必填项
     *
     * @param checkPsd 是否检查密码
     */
    private boolean validateRequiredParams(boolean checkPsd) {
        // 用户名不能为空
        String number = (String) this.getModel().getValue(FIELD_USERNAME);
        if (StringUtils.isEmpty(number)) {
            return false;
        }

        // 名称不能为空
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue(FIELD_NAME);
        if (StringUtils.isEmpty(name.getLocaleValue())) {
            return false;
        }

        // 手机号不能为空
        String phone = (String) this.getModel().getValue(FIELD_DISPLAY_PHONE);
        if (StringUtils.isEmpty(phone)) {
            return false;
        }

        // The click path passes false because the password is chosen in the dialog that opens
        // next.
        if (!checkPsd) {
            return true;
        }

        // 密码不能为空
        String psd = (String) this.getModel().getValue(FIELD_PSD);
        if (StringUtils.isEmpty(psd)) {
            return false;
        }

        return true;
    }

    private void showSetPwd() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_set_pwd");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "cb_set_pwd"));
        // 传递密码的目标用户名称和ID
        fsp.setCustomParam("userName", this.getModel().getValue(FIELD_USERNAME));
        // The id is passed as text, built with String.valueOf.
        fsp.setCustomParam("userId", String.valueOf(this.getModel().getValue("id")));
        this.getView().showForm(fsp);
    }

    private void showResetPwd() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_change_pwd");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "cb_change_pwd"));
        // 传递密码的目标用户ID
        fsp.setCustomParam("userId", String.valueOf(this.getModel().getValue("id")));
        this.getView().showForm(fsp);
    }

    /**
     * 判断用户信息是否唯一
     *
     * @param field 过滤字段
     * @param value 过滤字段值
     */
    private boolean existsUser(String field, String value) {
        Long id = (Long) this.getModel().getValue("id");

        // Matches only users with status A in mc_new_user, and excludes the current id so that
        // re-saving a record does not clash with itself.
        return QueryServiceHelper.exists("mc_new_user", new QFilter[]{
                new QFilter("status", "=", "A"),
                new QFilter(field, "=", value),
                new QFilter("id", "!=", id)
        });
    }

    /**
     * 保存到云控
     */
    private void saveMcUser() {
        DynamicObject secUser = this.getModel().getDataEntity();
        long userId = secUser.getLong("id");
        // Loads every field that UserEntity declares. When no row exists, a new object is created
        // with the same id, so both entities stay keyed alike.
        DynamicObject mcUser = BusinessDataServiceHelper.loadSingle("mc_user", EntityUtils.getAllFieldStr(UserEntity.class),
                new QFilter[]{new QFilter("id", "=", userId)});
        if (Objects.isNull(mcUser)) {
            mcUser = BusinessDataServiceHelper.newDynamicObject("mc_user");
            mcUser.set("id", userId);
        }
        mcUser.set("number", secUser.get(FIELD_NUMBER));
        mcUser.set("name", secUser.getLocaleString(FIELD_NAME));
        mcUser.set("phone", secUser.get(FIELD_PHONE));
        mcUser.set("password", secUser.get(FIELD_PSD));
        mcUser.set("expiretime", secUser.get(FIELD_EXPIRE_TIME));
        mcUser.set("initialpwd", secUser.get("initialpwd"));
        int type = secUser.getInt(FIELD_TYPE);
        // Both flags come from the type: 2 marks a guest and 7 an admin. For example, type 1 sets
        // both to false.
        mcUser.set("isguest", 2 == type);
        mcUser.set("isadmin", 7 == type);
        SaveServiceHelper.save(new DynamicObject[]{mcUser});
    }

    /**
     * 保存到超级管理员
     */
    private void saveSuperUser() {
        DynamicObject secUser = this.getModel().getDataEntity();
        long userId = secUser.getLong("id");
        // 如果已经存在，就不再重复新增
        boolean exists = QueryServiceHelper.exists("perm_superuser", new QFilter[]{
                new QFilter("user", "=", userId)
        });
        // This check keeps repeated saves from adding a second perm_superuser row for the same
        // user, so every saved user ends up with exactly one row.
        if (exists) {
            return;
        }

        DynamicObject superUser = BusinessDataServiceHelper.newDynamicObject("perm_superuser");
        superUser.set("user", userId);
        SaveServiceHelper.save(new DynamicObject[]{superUser});
    }
}
