/*
 * Binds the releaselist root element. Its file children become RFile entries in a TreeSet, sorted
 * by path, with one entry per distinct path.
 */
package kd.bos.mc.xml.pkg;

import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 补丁清单releaselist.xml
 */
@XmlRootElement(name = "releaselist")
public class ReleaseList {

    /**
     * Nothing initializes the set, so it stays null until it is set.
     */
    private TreeSet<RFile> files;

    public ReleaseList() {
    }

    public TreeSet<RFile> getFiles() {
        return files;
    }

    @XmlElement(name = "file")
    public void setFiles(TreeSet<RFile> files) {
        this.files = files;
    }
}
