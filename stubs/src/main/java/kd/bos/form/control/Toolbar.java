// Stand-in for the Cosmic host's Toolbar: a bar of items; its items may take uploads.
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {
    public void addUploadListener(UploadListener listener) {
        addListener(UploadListener.class, listener);
    }
}
