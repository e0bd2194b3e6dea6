// Stand-in for the Cosmic host's Search: a search box.
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    public void addEnterListener(SearchEnterListener listener) {
        addListener(SearchEnterListener.class, listener);
    }
}
