/*
 * Drives the management-center home page. On bind it checks whether a normal user has space
 * permission: without it a confirm is shown whose close logs out; with it the left navigation tree
 * is built from the flat menu array supplied by PageMenuManager. After creation it either opens
 * the admin-selection modal or runs the permission, password and weak-database-password checks,
 * and dialog callbacks re-run those checks or log out. Tree clicks resolve an open type per node
 * and open a list tab, entity tab, modal or guard link, routing some admin forms through
 * PwdSecondChecker first. Tabs already open are reused through a page-cache entry "Form-" + form
 * id, which the show methods write and activeView reads.
 */
package kd.bos.mc.main;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.main.pwd.PwdSecondChecker;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.sec.manager.ResourceScannerManager;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.cache.RootPageCache;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;

/**
 * 管理中心首页
 */
public class MCMainPagePlugin extends AbstractFormPlugin implements ClickListener, ItemClickListener, TreeMenuClickListener {

    /**
     * 基础设施首页标识
     */
    private static final String COSMIC_GUARD_FORM_ID = "kded_guard_index";

    /**
     * Key of the exit button, shared by registerListener, which attaches the click listener, and
     * click, which reacts to it.
     */
    private static final String BTN_EXIT = "exitbutton";

    private static final Logger LOGGER = LoggerBuilder.gotLogger(MCMainPagePlugin.class);

    /**
     * 静态启动逻辑
     * 1. 设置默认相关数据
     * 2. 扫描静态资源
     */
    static {
        // Runs once when the class is loaded, before any instance handles page events.
        CommonUtils.setDefaultProp();
        ResourceScannerManager.start();
    }

    /**
     * 加载前动作
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Runs before the permission branch, so it applies whether the user is refused or the
        // navigation is rendered.
        UserUtils.revisePermSignal();
        // 1，验证普通用户是否拥有空间权限
        if (UserUtils.isNormalUser() && !PermissionServiceHelper.hasPerm()) {
            // The navigation tree is never filled in this branch; closing the prompt reaches
            // confirmCallBack with id "tipsNoPerm", which logs out.
            tipsNoPerm();
        } else {
            // 2，渲染首页数据
            JSONArray appItems = new PageMenuManager().getAppItems();
            renderNavigation(appItems);
        }
    }

    /**
     * 选择管理员用户并验证密码
     */
    private void showSelectAdmin() {
        // The modal's close is handled in closedCallBack under "adminCallBack"; checks are
        // deferred until then.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("selectadmin");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "adminCallBack"));
        getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Dispatches on the action id given to CloseCallBack: "adminCallBack" from
        // showSelectAdmin, "changePwdCallback" from showResetPwd, and
        // "pwd_second_checker_callback" from the second-check flow started in treeMenuClick.
        String actionId = event.getActionId();
        if ("adminCallBack".equals(actionId)) {
            String returnData = (String) event.getReturnData();
            // Only the return value "checkPwd" re-runs the checks; any other return just refreshes
            // the view below.
            if ("checkPwd".equals(returnData)) {
                this.baseValidate();
            }

            getView().updateView();
        } else if ("changePwdCallback".equals(actionId)) {
            String returnData = (String) event.getReturnData();
            // A non-empty return from the change-password form re-runs permission and password
            // checks, so a still-invalid password prompts again.
            if (StringUtils.isNotEmpty(returnData)) {
                this.baseValidate();
            }
        } else if ("pwd_second_checker_callback".equals(actionId)) {
            // 启动特权辅助验证回调
            Object returnData = event.getReturnData();
            // The returned string carries both the target form id and its open type, split by the
            // PwdSecondChecker helpers and passed to _openForm.
            if (returnData != null && StringUtils.isNotEmpty((String) returnData)) {
                // 用户成功通过特权辅助验证，允许访问特权页面，反之，不做操作
                String returnString = (String) returnData;
                _openForm(PwdSecondChecker.getFormId(returnString), PwdSecondChecker.getFormOpenType(returnString));
            }
        }
    }

    /**
     * 基础验证
     */
    private void baseValidate() {
        // 1，验证普通用户是否拥有空间权限
        this.permValidate();
        // 2，验证用户是否为原始密码
        this.pwdValidate();
    }

    /**
     * 根据用户权限进行验证，如果没有任何权限进行提示(选择管理员用户除外)
     */
    private void permValidate() {
        // Same condition as in beforeBindData; it is repeated here because this path also runs
        // after the admin-selection callback.
        if (UserUtils.isNormalUser() && !PermissionServiceHelper.hasPerm()) {
            tipsNoPerm();
        }
    }

    /**
     * 判断用户密码是否过期，初始密码等
     */
    private void pwdValidate() {
        // 用户密码为原始密码
        if (UserUtils.isOriginPsd()) {
            // The branches are exclusive and ordered, so at most one password prompt appears:
            // initial password first, then expiry, then the near-expiry reminder.
            tipsChangePsd("当前用户密码为初始密码，请修改密码。");
        } else if (UserUtils.isInvalidPwd()) {
            // 密码过期
            tipsChangePsd("当前用户密码已过期，请修改密码。");
        } else {
            int availPeriod = UserUtils.getAvailPeriod();
            // Zero and negative values also qualify; tipsAvailPeriod adds one to the count, so 6
            // is shown as 7 days.
            if (availPeriod < 7) {
                // 7天以内密码过期提示
                tipsAvailPeriod(availPeriod);
            }
        }
    }

    /**
     * 用户无权限提示
     */
    private void tipsNoPerm() {
        // Relabels the button stored under the Cancel result value; confirmCallBack logs out for
        // "tipsNoPerm" whatever the result.
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), "确定");

        getView().showConfirm("当前用户未授权，请联系管理员进行授权。", "", MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("tipsNoPerm"), btnNameMaps);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter showParameter = e.getFormShowParameter();
        // Each opened child page gets an expire time equal to its open time in milliseconds.
        showParameter.setCacheExpireTime(System.currentTimeMillis());

        // 将子页面ID与主页面ID映射
        String pageId = showParameter.getAppId() + showParameter.getPageId();
        PageCache cache = new PageCache(pageId);
        cache.put(FormShowParameter.class.getSimpleName(), showParameter.toString());
        RootPageCache.addPageId(showParameter.getRootPageId(), pageId);
        SessionManager.getCurrent().putMainPageId(showParameter.getRootPageId(), showParameter.getPageId());
    }

    @Override
    public void registerListener(EventObject e) {
        // The cast assumes the exit control is a Button; tree clicks on "navigationbar" are routed
        // to treeMenuClick.
        final Button icon = (Button) getControl(BTN_EXIT);
        icon.addClickListener(this);

        TreeMenu navigationBar = getView().getControl("navigationbar");
        navigationBar.addTreeMenuClickListener(this);
    }

    /**
     * 登录成功后，设置窗口
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 修改浏览器上窗口标题
        getView().executeClientCommand("setCaption", "金蝶云苍穹管理中心");

        // Perm checking enabled, no admin rights and not a guest sends the user to admin
        // selection, and the checks run later from adminCallBack; the weak-password notice is only
        // reached on the else path, never after a callback.
        if (UserUtils.isCheckPerm() && !UserUtils.hasAdmin() && !UserUtils.isGuestUser()) {
            // 3, 如果是普通用户，校验用户是否拥有进入admin空间的权限，且该用户没有拥有空间管理员权限，则跳转到"头像选择"界面，进行选择管理员操作。
            this.showSelectAdmin();
        } else {
            // 依次进行三种提示
            this.permValidate();
            this.pwdValidate();
            // 检测弱密码
            this.weakPsdValidate();
        }
    }

    /**
     * 根据用户密码过期时间进行提示
     *
     * @param day
     */
    private void tipsAvailPeriod(int day) {
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), "确定");
        // The count shown is the remaining period plus one, so a value of 0 reads as 1 day.
        getView().showConfirm(String.format("您的密码还有%s天过期，请及时修改密码。", day + 1), "", MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener(), btnNameMaps);
    }

    /**
     * 提示用户修改密码
     *
     * @param msg
     */
    private void tipsChangePsd(String msg) {
        // confirmCallBack treats a Yes result under "show_change_pwd" as agreement and opens the
        // reset form; any other result logs out.
        getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("show_change_pwd"));
    }

    /**
     * 渲染左侧导航区域
     *
     * @param menuArray 拼装好的页面菜单数据
     */
    private void renderNavigation(final JSONArray menuArray) {
        List<TreeMenuNode> nodeList = createTreeMenu(menuArray);
        TreeMenu navigationBar = getView().getControl("navigationbar");
        navigationBar.addNodes(nodeList);
    }

    /**
     * 创建菜单树，返回父级菜单
     *
     * @param menus
     * @return
     */
    private List<TreeMenuNode> createTreeMenu(JSONArray menus) {
        // Two passes, so menu order in the array does not matter: first split items into top-level
        // nodes and lists of children keyed by parent id, then attach them recursively. For A (no
        // parent), B (parent A), C (parent B) the map is {A:[B], B:[C]}, giving A→B→C. Items whose
        // parent chain never reaches a top-level node are left out.
        final List<TreeMenuNode> parentNodes = new ArrayList<>();
        final Map<String, List<TreeMenuNode>> childNodesMap = new HashMap<>();

        for (int i = 0; i < menus.size(); i++) {
            JSONObject menu = menus.getJSONObject(i);
            String text = menu.getString("name");
            String menuId = menu.getString("id");
            String imageUrl = menu.getString("imageUrl");
            String parentId = menu.getString("parentId");
            // A missing or empty parent id makes the item a top-level node whose own parent id is
            // "root".
            if (StringUtils.isEmpty(parentId)) {
                parentNodes.add(new TreeMenuNode("root", menuId, text, imageUrl, imageUrl));
            } else {
                if (Objects.isNull(childNodesMap.get(parentId))) {
                    childNodesMap.put(parentId, new ArrayList<>());
                }
                childNodesMap.get(parentId).add(new TreeMenuNode(parentId, menuId, text, imageUrl, imageUrl));
            }
        }

        addChildNodes(parentNodes, childNodesMap);

        return parentNodes;
    }

    /**
     * Depth-first: each child list gets its own descendants before it is attached, so the whole
     * subtree is built when it reaches the parent.
     */
    private static void addChildNodes(List<TreeMenuNode> nodes, Map<String, List<TreeMenuNode>> childNodesMap) {
        for (TreeMenuNode pn : nodes) {
            List<TreeMenuNode> children = childNodesMap.get(pn.getId());
            if (Objects.isNull(children)) {
                continue;
            }

            addChildNodes(children, childNodesMap);
            pn.addChildren(children);
        }
    }

    /**
     * 管理中心首页按钮事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // 退出
        if (BTN_EXIT.equals(key)) {
            // The callback id must match the "exit_comfirm" string checked in confirmCallBack
            // exactly, spelling included.
            getView().showConfirm("您确定要退出管理中心吗？", MessageBoxOptions.OKCancel, new ConfirmCallBackListener("exit_comfirm", this));
        }
    }

    /**
     * 确认框回调
     *
     * @param evt
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();

        // Only a Yes result writes the exit log and logs out; cancelling leaves the user on the
        // page.
        if ("exit_comfirm".equals(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
            Tools.addLog("mc_main_console", "退出", "退出成功");
            loginout();
        } else if ("tipsNoPerm".equals(callBackId)) {
            // 用户没有权限，关闭提示后立即登出
            loginout();
        } else if ("show_change_pwd".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                showResetPwd();
            } else {
                // 不修改密码则退出登录
                loginout();
            }
        }
    }

    private void weakPsdValidate() {
        // Holds the millisecond timestamp written by MCMsgNoticePlugin when the user confirmed
        // "don't remind"; missing or non-numeric values leave needNotice true. Example: a value
        // from 10 days ago gives an interval under 30 days, so the method returns.
        final String time = SelfConfService.getMCSelfConf("weakdbpsdnoticetime");
        // 如果用户点过了，一个月内都不再提醒
        boolean needNotice = true;
        if (Objects.nonNull(time) && StringUtils.isNumeric(time)) {
            final long interval = System.currentTimeMillis() - Long.parseLong(time);
            needNotice = interval >= DateUtils.getDayTimestamp(30);
        }
        // 一个月内不用提醒，直接结束
        if (!needNotice) {
            return;
        }
        // 如果没有弱口令数据库，直接结束
        final List<Long> weakPsdDbIds = DbConnectionService.getWeakPsdDbIds();
        if (weakPsdDbIds.isEmpty()) {
            return;
        }
        // try，避免正常登录被阻断
        try {
            // A failure while opening the notice is logged at info level so the home page still
            // finishes loading.
            this.showWeakDbNotice(weakPsdDbIds);
        } catch (Exception e) {
            LOGGER.info("弹出消息公告失败：" + e.getMessage());
        }
    }

    private void showWeakDbNotice(List<Long> weakPsdDbIds) {

        // Custom params consumed by MCMsgNoticePlugin: title and content fill its two Html
        // controls, detail names the method its detail button invokes, and extra is the id list
        // used to filter the database list.
        final FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_msg_notice");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("title", "更改密码提醒");
        fsp.setCustomParam("content", "<div style='font-weight: bold; padding: 0 10px; line-height: 26px'><div>尊敬的用户：</div>通过系统检测，您的数据库密码安全度不高，存在被攻击的可能。请尽快更改数据库密码，避免出现不必要的损失。</div>");
        fsp.setCustomParam("detail", "showWeakDbConnection");
        fsp.setCustomParam("extra", weakPsdDbIds);

        getView().showForm(fsp);
    }

    /**
     * 显示重置密码页面
     */
    private void showResetPwd() {
        // The user id and "logout" flag go to the change-password form; its return is handled
        // under "changePwdCallback".
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_change_pwd");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "changePwdCallback"));
        fsp.setCustomParam("userId", String.valueOf(UserUtils.getUserId()));
        fsp.setCustomParam("logout", "true"); // 加入退出标识
        getView().showForm(fsp);
    }

    /**
     * 退出登录
     */
    private void loginout() {
        CommonUtils.logout(getView());
    }

    /**
     * manager menuItem click
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // 管理员退出
        if ("mbexit".equalsIgnoreCase(evt.getItemKey())) {
            // The item key is compared ignoring case.
            loginout();
        }
    }

    @Override
    public void treeMenuClick(TreeNodeEvent treeNodeEvent) {
        String nodeId = getNodeId(treeNodeEvent);
        final String type = PageMenuManager.getOpenType(nodeId);
        // 对于部分需要二次验证用户，启动特殊的验证方式
        if (UserUtils.isAdmin() && ArrayUtils.contains(PwdSecondChecker.CHECK_FORMS, nodeId)) {
            PwdSecondChecker.showUserSecondCheck(getView(), this, nodeId, type, UserUtils.getUserId());
            return;
        }
        this._openForm(nodeId, type);
    }

    private void _openForm(String formId, String type) {
        // An empty open type falls to the default branch and opens the form as a list tab.
        if (StringUtils.isEmpty(type)) {
            type = "LIST";
        }

        switch (type) {
            case "ENTITY":
                // ENTITY passes an empty open type so showFormView opens a main-area tab; MODAL
                // opens a dialog.
                this.openForm(formId, "");
                break;
            case "MODAL":
                this.openForm(formId, "MODAL");
                break;
            case "LINK":
                String guardUrl = System.getProperty("cosmic_guard");
                // The system-property URL is opened only when it contains both the guard form id
                // and "userId"; otherwise the "mc_cosmic_guard" modal is shown. formId is not used
                // in this branch.
                if (guardUrl != null && guardUrl.contains(COSMIC_GUARD_FORM_ID) && guardUrl.contains("userId")) {
                    getView().openUrl(guardUrl);
                } else {
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId("mc_cosmic_guard");
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    getView().showForm(fsp);
                }
                break;
            default:
                this.openFormList(formId);
                break;
        }
    }

    /**
     * 打开列表页面
     *
     * @param formId
     */
    private void openFormList(String formId) {
        if (this.activeView(formId)) {
            return;
        }

        // 显示子页面
        this.showFormListView(formId);
    }

    /**
     * 检测页面是否已经显示，如果已经显示则激活
     *
     * @param formId
     * @return
     */
    private boolean activeView(String formId) {
        // A cached page id alone is not enough: the view must still exist in the main view. If
        // that tab was closed the method returns false and the caller opens a new page,
        // overwriting the cache entry.
        String pageId = this.getPageCache().get("Form-" + formId);
        Tab tab = (Tab) getView().getMainView().getControl("_submaintab_");
        if (StringUtils.isNotEmpty(pageId)) {
            IFormView view = getView().getMainView().getViewNoPlugin(pageId);
            if (Objects.nonNull(view)) {
                // 打开旧页面
                tab.activeTab(pageId);
                // The tab belongs to the main view, so its pending actions are pushed to the
                // client through sendFormAction.
                getView().sendFormAction(getView().getMainView());
                // 已经激活
                return true;
            }
        }

        return false;
    }

    /**
     * 打开表单页面
     *
     * @param formId
     */
    private void openForm(String formId, String openType) {
        // 检测页面是否已经显示，如果已经显示则激活
        if (this.activeView(formId)) {
            return;
        }

        // 显示子页面
        this.showFormView(formId, openType);
    }

    /**
     * 显示子页面
     *
     * @param formId
     * @param openType
     */
    private void showFormView(String formId, String openType) {
        // 显示子页面
        Map<String, Object> para = new HashMap<>();
        para.put("formId", formId);
        FormShowParameter fsp = FormShowParameter.createFormShowParameter(para);
        // The page id is form id + ":" + main page id, so reopening the same form targets the same
        // tab. Modal opens set no page id and write no cache entry, so each MODAL click shows a
        // new dialog.
        String pageId = formId + ":" + getView().getMainView().getPageId();
        if ("MODAL".equals(openType)) {
            fsp.getOpenStyle().setShowType(ShowType.Modal);
        } else {
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsp.setPageId(pageId);
            this.getPageCache().put("Form-" + formId, pageId);
        }

        getView().showForm(fsp);
    }

    /**
     * 显示列表页面
     *
     * @param formId
     */
    private void showFormListView(String formId) {
        final ListShowParameter lsp = new ListShowParameter();
        String pageId = formId + ":" + getView().getMainView().getPageId();
        lsp.setBillFormId(formId);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setHasRight(true);
        lsp.setPageId(pageId);
        getView().showForm(lsp);

        // Recorded after showing so the next click on this menu item reactivates the tab instead
        // of opening another.
        this.getPageCache().put("Form-" + formId, pageId);
    }


    /**
     * 双击不支持
     *
     * @param treeNodeEvent
     */
    @Override
    public void treeMenuDoubleClick(TreeNodeEvent treeNodeEvent) {
        // Any double click on the navigation tree raises this exception.
        throw new UnsupportedOperationException("不要乱点");
    }

    private String getNodeId(TreeNodeEvent treeNodeEvent) {
        // A null node id stays null; any other value is cast to String.
        return Objects.isNull(treeNodeEvent.getNodeId()) ? null : (String) treeNodeEvent.getNodeId();
    }

}
