// Stand-in for the Cosmic host's BeforeFieldPostBackEvent: a value typed by the user, before it reaches the model.
package kd.bos.form.events;

public class BeforeFieldPostBackEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final String key;
    private final Object value;

    public BeforeFieldPostBackEvent(Object source, String key, Object value) {
        super(source);
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
