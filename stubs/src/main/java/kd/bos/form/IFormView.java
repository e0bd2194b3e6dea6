// Stand-in for the Cosmic host's IFormView: a page as the user sees it (messages, child pages, states) and its model.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.upload.UploadOption;

public interface IFormView {
    String getPageId();

    String getEntityId();

    <T extends FormShowParameter> T getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    IFormView getParentView();

    IFormView getMainView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object data);

    Object getReturnData();

    void setReturnData(Object data);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setStatus(OperationStatus status);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> props);

    void sendFormAction(IFormView view);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showErrMessage(String errorCode, String msg);

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer time);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, Integer time);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames);

    void setFormTitle(LocaleString title);

    void showLoading(LocaleString text);

    void showProgressLoading(LocaleString text, int percent);

    void hideLoading();

    void showUpload(UploadOption option, String controlKey);

    void openUrl(String url);

    void download(String url);

    void executeClientCommand(String command, Object... args);
}
