/*
 * Maps a description element: the time attribute plus the element's text body, which XmlValue
 * binds to content.
 */
package kd.bos.mc.xml.pkg;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * 补丁描述
 */
public class Description {

    /**
     * Kept as plain text; no date format is parsed or checked here.
     */
    private String time;

    private String content;

    public Description() {
    }

    public String getTime() {
        return time;
    }

    @XmlAttribute(name = "time")
    public void setTime(String time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    @XmlValue
    public void setContent(String content) {
        this.content = content;
    }
}
