/*
 * JAXB holder for a static resource entry; resource keeps the comma-separated kdpkg ids as one
 * unsplit string.
 */
package kd.bos.mc.xml.pkg;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * 静态资源，resource为kdpkg的id，逗号分隔
 */
public class StaticResource {

    private String version;

    private String resource;

    public StaticResource() {
    }

    public String getVersion() {
        return version;
    }

    /**
     * The XML attribute is ver, while the Java property is version.
     */
    @XmlAttribute(name = "ver")
    public void setVersion(String version) {
        this.version = version;
    }

    public String getResource() {
        return resource;
    }

    @XmlAttribute(name = "resource")
    public void setResource(String resource) {
        this.resource = resource;
    }
}
