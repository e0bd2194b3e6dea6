/*
 * Maps a remove element with type, name and outputPath attributes, all raw strings; this class
 * only carries them and deletes nothing itself.
 */
package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * 升级时需删除的文件
 */
public class Remove {

    private String type;

    private String name;

    /**
     * Uses the same attribute name, outputPath, as Kdpkg and Increment.
     */
    private String outputPath;

    public Remove() {
    }

    public String getType() {
        return type;
    }

    @XmlAttribute(name = "type")
    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    @XmlAttribute(name = "name")
    public void setName(String name) {
        this.name = name;
    }

    public String getOutputPath() {
        return outputPath;
    }

    @XmlAttribute(name = "outputPath")
    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }
}
