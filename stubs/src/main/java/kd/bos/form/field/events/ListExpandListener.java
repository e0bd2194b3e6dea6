// Stand-in for the Cosmic host's ListExpandListener: hears list rows being expanded.
package kd.bos.form.field.events;

public interface ListExpandListener {
    void expandClick(ListExpandEvent e);
}
