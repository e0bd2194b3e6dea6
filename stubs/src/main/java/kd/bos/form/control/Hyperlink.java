// Stand-in for the Cosmic host's Hyperlink: a link shown on the page.
package kd.bos.form.control;

public class Hyperlink extends Control {
    public void setUrl(String url) {
        put("url", url);
    }
}
