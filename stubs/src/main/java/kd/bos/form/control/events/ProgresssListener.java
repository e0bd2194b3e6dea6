// Stand-in for the Cosmic host's ProgresssListener: hears progress bar ticks.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
