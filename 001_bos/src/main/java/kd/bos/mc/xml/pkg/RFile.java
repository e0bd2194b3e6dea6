/*
 * Maps a file element of a release list and orders entries by path, so a TreeSet keeps them sorted
 * and holds one entry per distinct path.
 */
package kd.bos.mc.xml.pkg;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * 补丁清单中的一条补丁记录，按路径排序
 */
public class RFile implements Comparable<RFile> {

    private String name;

    private String path;

    /**
     * 上传时间，格式yyyy-MM-ddHHmmss
     */
    private String modifyTime;

    public RFile() {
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

    public String getModifyTime() {
        return modifyTime;
    }

    @XmlAttribute(name = "modifyTime")
    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    @Override
    public int compareTo(RFile o) {
        // String.valueOf turns a null path into the text null, so it compares as that word instead
        // of throwing. For example, a/b sorts before a/c, and two files with the same path compare
        // as 0, so a TreeSet keeps only the first one added.
        return String.valueOf(this.getPath()).compareTo(String.valueOf(o.getPath()));
    }
}
