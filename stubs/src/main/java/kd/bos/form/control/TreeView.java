// Stand-in for the Cosmic host's TreeView: a tree of nodes; the user's focus and checked nodes are its state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public TreeView() {
        put("nodes", nodes);
        put("checked", treeState.checked);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        addListener(TreeNodeClickListener.class, listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        addListener(TreeNodeQueryListener.class, listener);
    }

    public void addNode(TreeNode node) {
        TreeNode parent = find(node.getParentid());
        if (parent == null) {
            nodes.add(node);
        } else if (parent.getChildren() == null || parent.getChildren().stream().noneMatch(c -> c.getId().equals(node.getId()))) {
            parent.addChild(node);
        }
    }

    public void addNodes(List<TreeNode> list) {
        list.forEach(this::addNode);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void deleteNodes(List<String> ids) {
        for (String id : ids) {
            remove(nodes, id);
        }
    }

    public void expand(String nodeId) {
        put("expanded", nodeId);
    }

    public void focusNode(TreeNode node) {
        put("focus", node.getId());
    }

    public void uncheckNode(String nodeId) {
        treeState.checked.remove(nodeId);
    }

    /** fires the node click to the tree's listeners, as a user's click does */
    public void treeNodeClick(String parentId, String nodeId) {
        put("focus", nodeId);
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : getListeners(TreeNodeClickListener.class)) {
            l.treeNodeClick(e);
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** host: the node with the id */
    public TreeNode find(String id) {
        for (TreeNode n : nodes) {
            TreeNode f = id == null ? null : n.getTreeNode(id, Integer.MAX_VALUE);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    private static void remove(List<TreeNode> list, String id) {
        if (list == null) {
            return;
        }
        list.removeIf(n -> id.equals(n.getId()));
        list.forEach(n -> remove(n.getChildren(), id));
    }

    /** the nodes the user checked */
    public class TreeState {
        private final List<String> checked = new ArrayList<>();

        public List<String> getSelectedNodeId() {
            return new ArrayList<>(checked);
        }

        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String id : checked) {
                TreeNode n = find(id);
                Map<String, Object> m = new HashMap<>();
                m.put("id", id);
                m.put("parentid", n == null ? null : n.getParentid());
                m.put("text", n == null ? null : n.getText());
                list.add(m);
            }
            return list;
        }

        /** host: the user checks nodes */
        public void check(List<String> ids) {
            checked.clear();
            checked.addAll(ids);
        }
    }
}
