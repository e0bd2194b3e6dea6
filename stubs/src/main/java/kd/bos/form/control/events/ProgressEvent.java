// Stand-in for the Cosmic host's ProgressEvent: a progress bar tick; the listener sets the new percent.
package kd.bos.form.control.events;

public class ProgressEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private int progress;

    public ProgressEvent(Object source, int progress) {
        super(source);
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
