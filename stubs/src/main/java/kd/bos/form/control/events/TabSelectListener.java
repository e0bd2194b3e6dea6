// Stand-in for the Cosmic host's TabSelectListener: hears a tab page being selected.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
