/*
 * Holds a parsed dom4j XML document together with its path, plus an optional modification time
 * that is set after construction.
 */
package kd.bos.mc.upgrade;

import java.util.Date;

import org.dom4j.Document;

public class DocPathValue {
    private Document doc;
    private String path;
    private Date modifyTime;

    public DocPathValue(Document doc, String path) {
        this.doc = doc;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public Document getDoc() {
        return doc;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
