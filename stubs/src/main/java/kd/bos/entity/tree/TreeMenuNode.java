// Stand-in for the Cosmic host's TreeMenuNode: a node of a tree menu (with its icons).
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeMenuNode {
    private final String parentId;
    private final String id;
    private final String text;
    private final String imageUrl;
    private final String hoverImageUrl;
    private final List<TreeMenuNode> children = new ArrayList<>();

    public TreeMenuNode(String parentId, String id, String text, String imageUrl, String hoverImageUrl) {
        this.parentId = parentId;
        this.id = id;
        this.text = text;
        this.imageUrl = imageUrl;
        this.hoverImageUrl = hoverImageUrl;
    }

    public String getParentId() {
        return parentId;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getHoverImageUrl() {
        return hoverImageUrl;
    }

    public List<TreeMenuNode> getChildren() {
        return children;
    }

    public void addChildren(List<TreeMenuNode> nodes) {
        children.addAll(nodes);
    }
}
