/*
 * Maps a dependency element with name and ver attributes, both kept as raw strings; no version
 * comparison is done in this class.
 */
package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * 依赖的产品及其最低版本
 */
public class Dependency {

    private String name;

    private String ver;

    public Dependency() {
    }

    public String getName() {
        return name;
    }

    @XmlAttribute(name = "name")
    public void setName(String name) {
        this.name = name;
    }

    public String getVer() {
        return ver;
    }

    @XmlAttribute(name = "ver")
    public void setVer(String ver) {
        this.ver = ver;
    }
}
