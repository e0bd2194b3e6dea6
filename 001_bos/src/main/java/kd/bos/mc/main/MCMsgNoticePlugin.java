/*
 * Shows a modal notice whose title, HTML body, detail kind and extra data come from custom params
 * of the opening form, as set by the home page's weak-password notice. The detail button
 * reflectively invokes a no-arg method named by the "detail" param, then closes the dialog. For
 * the weak-database kind, the OK button asks for confirmation, and a non-No answer stores the
 * current time so the home page skips the notice for 30 days.
 */
package kd.bos.mc.main;

import java.lang.reflect.Method;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 系统消息提醒
 */
public class MCMsgNoticePlugin extends AbstractFormPlugin {

    private static final String PARAM_TITLE = "title";

    private static final String PARAM_CONTENT = "content";

    private static final String PARAM_DETAIL = "detail";

    private static final String PARAM_EXTRA = "extra";

    private static final String FIELD_TITLE = "title";

    private static final String FIELD_CONTENT = "message";

    private static final String BTN_DETAIL = "bar_detail";

    private static final String BTN_OK = "bar_ok";

    private static final String DETAIL_WEAK_DB = "showWeakDbConnection";

    @Override
    public void registerListener(EventObject e) {
        // Both toolbar buttons are handled in click.
        this.addClickListeners(new String[]{BTN_DETAIL, BTN_OK});
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();

        Object title = fsp.getCustomParam(PARAM_TITLE);
        if (Objects.nonNull(title)) {
            ((Html) this.getControl(FIELD_TITLE)).setConent(title.toString());
        }

        Object content = fsp.getCustomParam(PARAM_CONTENT);
        if (Objects.nonNull(content)) {
            ((Html) this.getControl(FIELD_CONTENT)).setConent(content.toString());
        }
    }

    @Override
    public void click(EventObject evt) {
        Control src = (Control) evt.getSource();
        String key = src.getKey();
        // 提醒类型
        String methodName = getDetailId();
        // Without a detail kind neither button does anything and the dialog stays open.
        if (StringUtils.isEmpty(methodName)) {
            return;
        }
        if (BTN_DETAIL.equals(key)) {
            // 点击详情，动态调用自身派生方法
            try {
                // The name must match a no-arg method declared on the runtime class; if lookup or
                // invocation fails an error notification is shown, and the dialog closes either
                // way.
                Method method = getClass().getDeclaredMethod(methodName);
                method.invoke(this);
            } catch (Exception e) {
                getView().showErrorNotification(String.format("未实现该消息类型：%s", methodName));
            }
            getView().close();
        } else if (BTN_OK.equals(key)) {
            // For detail kinds other than the weak-database one, OK does nothing.
            if (DETAIL_WEAK_DB.equals(methodName)) {
                getView().showConfirm("30天内将不再进行弱密码提醒，确定吗？", MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Any result other than No continues.
        if (MessageBoxResult.No == e.getResult()) {
            return;
        }
        String callBackId = e.getCallBackId();
        if (BTN_OK.equals(callBackId)) {
            String methodName = getDetailId();
            // 弱密码操作确认返回，直接结束提醒
            if (DETAIL_WEAK_DB.equals(methodName)) {
                this.setWeakDbConnectionNoticeTime();
            }
            getView().close();
        }
    }

    /**
     * Opens the database list on the parent view as a new view-only tab filtered to the ids in
     * "extra"; with no parent view nothing is shown. sendFormAction pushes the parent's pending
     * actions to the client.
     */
    private void showWeakDbConnection() {
        final FormShowParameter fsp = this.getView().getFormShowParameter();
        final Object extra = fsp.getCustomParam(PARAM_EXTRA);
        if (Objects.isNull(extra)) {
            getView().showTipNotification("未获取到存在弱密码的数据库信息，请刷新页面重新检测");
            return;
        }

        final ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId("mc_dbconnection_entity");
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setCaption("数据库管理（弱密码）");
        lsp.getListFilterParameter().getQFilters().add(new QFilter("id", "in", extra));
        lsp.setStatus(OperationStatus.VIEW);

        IFormView mainView = this.getView().getParentView();
        if (Objects.isNull(mainView)) {
            return;
        }

        mainView.showForm(lsp);
        getView().sendFormAction(mainView);
    }

    private void setWeakDbConnectionNoticeTime() {
        // Stored as a numeric millisecond string, the form that MCMainPagePlugin.weakPsdValidate
        // requires before it compares the interval.
        SelfConfService.setMCSelfConf("weakdbpsdnoticetime", String.valueOf(System.currentTimeMillis()));
        Tools.addLog(this.getView().getEntityId(), "弱口令更改提醒",
                "用户已触发不再提醒，将在30天后再次提醒。");
    }

    private String getDetailId() {
        final FormShowParameter fsp = this.getView().getFormShowParameter();
        Object tag = fsp.getCustomParam(PARAM_DETAIL);
        if (Objects.isNull(tag)) {
            // A missing param yields an empty string, which click treats as no notice kind.
            return StringUtils.getEmpty();
        }

        return tag.toString();
    }
}
