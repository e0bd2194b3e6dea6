/*
 * JAXB-bound holder for the configuration nodes to insert.
 */
package kd.bos.mc.xml.conf;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * 待插入的配置项，按公共配置树的节点分组
 */
public class Config4Insert {

    private List<ConfigNode> nodes;

    public Config4Insert() {
    }

    public List<ConfigNode> getNodes() {
        return nodes;
    }

    /**
     * Each repeated node element maps to one entry of this list.
     */
    @XmlElement(name = "node")
    public void setNodes(List<ConfigNode> nodes) {
        this.nodes = nodes;
    }
}
