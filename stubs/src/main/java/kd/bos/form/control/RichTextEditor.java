// Stand-in for the Cosmic host's RichTextEditor: text the user writes in the page.
package kd.bos.form.control;

public class RichTextEditor extends Control {
    public String getText() {
        return (String) getProps().get("text");
    }

    public void setText(String text) {
        put("text", text);
    }
}
