// Stand-in for the Cosmic host's TreeMenu: a menu of tree nodes.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.control.events.TreeMenuClickListener;

public class TreeMenu extends Control {
    private final List<TreeMenuNode> nodes = new ArrayList<>();

    public void addNodes(List<TreeMenuNode> nodes) {
        this.nodes.addAll(nodes);
        put("nodes", this.nodes);
    }

    public void addTreeMenuClickListener(TreeMenuClickListener listener) {
        addListener(TreeMenuClickListener.class, listener);
    }
}
