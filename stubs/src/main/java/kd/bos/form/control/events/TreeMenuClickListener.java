// Stand-in for the Cosmic host's TreeMenuClickListener: hears tree menu clicks.
package kd.bos.form.control.events;

public interface TreeMenuClickListener {
    default void treeMenuClick(TreeNodeEvent evt) {
    }

    default void treeMenuDoubleClick(TreeNodeEvent evt) {
    }
}
