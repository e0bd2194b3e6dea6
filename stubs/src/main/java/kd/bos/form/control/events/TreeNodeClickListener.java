// Stand-in for the Cosmic host's TreeNodeClickListener: hears tree node clicks.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent evt);
}
