// Stand-in for the Cosmic host's Label: a text shown on the page.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        put("text", text);
    }
}
