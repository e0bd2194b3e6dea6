// Stand-in for the Cosmic host's AfterF7SelectListener: hears base data rows picked into a field.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent e);
}
