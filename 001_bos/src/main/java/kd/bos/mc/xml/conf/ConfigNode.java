/*
 * Represents one node of the config tree: its path attribute plus repeated item child elements,
 * each bound to a ConfigItem.
 */
package kd.bos.mc.xml.conf;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * 公共配置树的节点，path为以/分隔的节点编码路径
 */
public class ConfigNode {

    private String path;

    /**
     * Items bound here do not receive the node's path from XML, since ConfigItem.path is
     * transient; to carry it, the path has to be copied onto each item.
     */
    private List<ConfigItem> items;

    public ConfigNode() {
    }

    public String getPath() {
        return path;
    }

    @XmlAttribute(name = "path")
    public void setPath(String path) {
        this.path = path;
    }

    public List<ConfigItem> getItems() {
        return items;
    }

    @XmlElement(name = "item")
    public void setItems(List<ConfigItem> items) {
        this.items = items;
    }
}
