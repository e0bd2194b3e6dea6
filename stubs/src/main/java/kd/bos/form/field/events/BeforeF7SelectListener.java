// Stand-in for the Cosmic host's BeforeF7SelectListener: hears a base data pick about to open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
