// Stand-in for the Cosmic host's BeforeClosedEvent: a page about to close.
package kd.bos.form.events;

public class BeforeClosedEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeClosedEvent(Object source) {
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
