// Stand-in for the Cosmic host's ClosedCallBackEvent: a child page closed, with the data it returned.
package kd.bos.form.events;

public class ClosedCallBackEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
