// Stand-in for the Cosmic host's Html: HTML content shown on the page.
package kd.bos.form.control;

public class Html extends Control {
    public void setConent(String content) {
        put("content", content);
    }
}
