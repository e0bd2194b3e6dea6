/*
 * Maps a description element: the url attribute plus the element's text body, which XmlValue binds
 * to content.
 */
package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * 补丁描述，url为补丁说明的链接
 */
public class Description {

    /**
     * Stored as given; no URL parsing or validation is done here.
     */
    private String url;

    private String content;

    public Description() {
    }

    public String getUrl() {
        return url;
    }

    @XmlAttribute(name = "url")
    public void setUrl(String url) {
        this.url = url;
    }

    public String getContent() {
        return content;
    }

    @XmlValue
    public void setContent(String content) {
        this.content = content;
    }
}
