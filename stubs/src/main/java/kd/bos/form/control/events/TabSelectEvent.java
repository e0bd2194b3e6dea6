// Stand-in for the Cosmic host's TabSelectEvent: a tab page selected.
package kd.bos.form.control.events;

public class TabSelectEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final String tabKey;

    public TabSelectEvent(Object source, String tabKey) {
        super(source);
        this.tabKey = tabKey;
    }

    public String getTabKey() {
        return tabKey;
    }
}
