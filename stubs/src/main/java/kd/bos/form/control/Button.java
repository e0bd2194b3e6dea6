// Stand-in for the Cosmic host's Button: a button; it may also take uploads.
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

public class Button extends Control {
    public void addUploadListener(UploadListener listener) {
        addListener(UploadListener.class, listener);
    }
}
