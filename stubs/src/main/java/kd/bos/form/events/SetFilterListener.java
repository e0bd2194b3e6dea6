// Stand-in for the Cosmic host's SetFilterListener: hears a list setting its filters.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
