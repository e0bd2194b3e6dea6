// Stand-in for the Cosmic host's TreeNode: a node of a tree view, with its children.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this(parentid, id, text);
        this.isOpened = isOpened;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** the node with the id, searched down to the given depth */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId.equals(id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode c : children) {
            TreeNode n = c.getTreeNode(nodeId, depth - 1);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    /** the ids from this node down to the node with the id (both included); empty when absent */
    public List<String> getChildPath(String nodeId) {
        List<String> path = new ArrayList<>();
        if (nodeId.equals(id)) {
            path.add(id);
            return path;
        }
        if (children != null) {
            for (TreeNode c : children) {
                List<String> p = c.getChildPath(nodeId);
                if (!p.isEmpty()) {
                    path.add(id);
                    path.addAll(p);
                    return path;
                }
            }
        }
        return path;
    }
}
