// Stand-in for the Cosmic host's F7SelectedListRemoveListener: hears items removed from the picked list.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
    void RemoveClick(F7SelectedListRemoveEvent e);
}
