// Stand-in for the Cosmic host's BeforeUploadEvent: an upload about to start.
package kd.bos.form.control.events;

public class BeforeUploadEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeUploadEvent(Object source) {
        super(source);
    }
}
