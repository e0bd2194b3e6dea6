// Stand-in for the Cosmic host's Markdown: markdown text shown on the page.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class Markdown extends Control {
    public void setText(String text) {
        put("text", text);
    }
}
