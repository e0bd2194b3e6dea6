// Stand-in for the Cosmic host's SearchEnterEvent: the text submitted in a search box.
package kd.bos.form.control.events;

public class SearchEnterEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final String text;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
