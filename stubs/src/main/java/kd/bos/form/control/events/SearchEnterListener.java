// Stand-in for the Cosmic host's SearchEnterListener: hears a search box being submitted.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
