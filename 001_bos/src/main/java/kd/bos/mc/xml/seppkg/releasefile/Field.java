/*
 * Maps one field element of a per-app release list: the name and nameCN attributes plus patch
 * children, held in a TreeSet so they stay in Patch version order.
 */
package kd.bos.mc.xml.seppkg.releasefile;

import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class Field {

    private String name;

    private String nameCN;

    /**
     * The TreeSet relies on Patch.compareTo, so two patch entries whose versions compare equal
     * collapse into one, keeping the first one added.
     */
    private TreeSet<Patch> patches;

    /**
     * JAXB
     */
    public Field() {

    }

    public String getName() {
        return name;
    }

    @XmlAttribute(name = "name")
    public void setName(String name) {
        this.name = name;
    }

    public String getNameCN() {
        return nameCN;
    }

    @XmlAttribute(name = "nameCN")
    public void setNameCN(String nameCN) {
        this.nameCN = nameCN;
    }

    public TreeSet<Patch> getPatches() {
        return patches;
    }

    @XmlElement(name = "patch")
    public void setPatches(TreeSet<Patch> patches) {
        this.patches = patches;
    }
}
