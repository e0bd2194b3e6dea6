// Stand-in for the Cosmic host's TreeNodeQueryListener: hears a tree node being expanded.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent evt);
}
