/*
 * Maps a sepPatch element with name and path attributes kept as strings. SepPatch does not
 * override equals, so duplicate entries in a set remain distinct.
 */
package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * 整包中的一个分应用补丁压缩包，path为其在整包中的相对目录
 */
public class SepPatch {

    private String name;

    private String path;

    public SepPatch() {
    }

    public String getName() {
        return name;
    }

    @XmlAttribute(name = "name")
    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    @XmlAttribute(name = "path")
    public void setPath(String path) {
        this.path = path;
    }
}
