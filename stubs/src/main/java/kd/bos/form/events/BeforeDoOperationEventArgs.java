// Stand-in for the Cosmic host's BeforeDoOperationEventArgs: an operation about to run; its source is the FormOperate.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
