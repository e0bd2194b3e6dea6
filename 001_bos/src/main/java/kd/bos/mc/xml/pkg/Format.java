/*
 * Maps a format element that carries only the ver attribute, kept as an unparsed string.
 */
package kd.bos.mc.xml.pkg;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * 补丁格式版本
 */
public class Format {

    private String ver;

    public Format() {
    }

    public String getVer() {
        return ver;
    }

    @XmlAttribute(name = "ver")
    public void setVer(String ver) {
        this.ver = ver;
    }
}
