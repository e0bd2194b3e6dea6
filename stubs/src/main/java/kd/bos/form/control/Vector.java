// Stand-in for the Cosmic host's Vector: an icon on the page.
package kd.bos.form.control;

public class Vector extends Control {
    public void setFontClass(String fontClass) {
        put("fontClass", fontClass);
    }
}
