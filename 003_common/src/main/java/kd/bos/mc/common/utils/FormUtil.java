/*
 * Static helpers for form views: reloading a bill by primary key in edit status, resetting the
 * page to a new record, and showing a tip in another view.
 */
package kd.bos.mc.common.utils;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * 表单操作
 */
public class FormUtil {

    private FormUtil() {
    }

    /**
     * 按主键重新加载单据并进入编辑状态
     */
    public static void reload(IFormView view, long pkId) {
        FormShowParameter parameter = view.getFormShowParameter();
        // Updates pkId only when the parameter is a BillShowParameter; other parameter types are
        // left as they are while the model still loads pkId.
        if (parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(pkId);
        }
        view.getModel().load(pkId);
        view.setStatus(OperationStatus.EDIT);
        // updateView comes last so the page refreshes after both the data and the status have
        // changed.
        view.updateView();
    }

    /**
     * 当前页面重新创建新单据
     */
    public static void createNewData(IFormView view) {
        view.getModel().createNewData();
        view.setStatus(OperationStatus.ADDNEW);
        view.updateView();
    }

    /**
     * 在目标页面(如父页面)提示信息
     */
    public static void showTipInOtherView(IFormView view, IFormView target, String message) {
        target.showTipNotification(message);
        // The tip is set on target first and then sent through view, so this call order matters.
        view.sendFormAction(target);
    }
}
