// Stand-in for the Cosmic host's ConfirmCallBackListener: which plug-in hears the answer to a confirm box.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final String className;

    public ConfirmCallBackListener() {
        this(null, (String) null);
    }

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, (String) null);
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this(callBackId, plugin.getClass().getName());
    }

    public ConfirmCallBackListener(String callBackId, String className) {
        this.callBackId = callBackId;
        this.className = className;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getClassName() {
        return className;
    }
}
