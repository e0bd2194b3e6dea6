// Stand-in for the Cosmic host's HyperLinkClickListener: hears hyperlink clicks in grids and lists.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
