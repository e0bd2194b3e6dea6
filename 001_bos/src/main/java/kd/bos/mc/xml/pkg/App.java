/*
 * Maps an app element whose attributes are all kept as raw strings, so no parsing or validation
 * happens here.
 */
package kd.bos.mc.xml.pkg;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * 产品下的应用，resource为kdpkg的id，逗号分隔
 */
public class App {

    private String name;

    private String version;

    private String appIds;

    /**
     * Kept as a String, unlike the boolean force in Product, so its text passes through unparsed
     * and any interpretation is left to callers.
     */
    private String force;

    /**
     * Stored as one comma-joined string; this class does not split it into ids.
     */
    private String resource;

    public App() {
    }

    public String getName() {
        return name;
    }

    @XmlAttribute(name = "name")
    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The Java property version binds to the XML attribute ver, so renaming either side breaks the
     * mapping.
     */
    @XmlAttribute(name = "ver")
    public void setVersion(String version) {
        this.version = version;
    }

    public String getAppIds() {
        return appIds;
    }

    @XmlAttribute(name = "appids")
    public void setAppIds(String appIds) {
        this.appIds = appIds;
    }

    public String getForce() {
        return force;
    }

    @XmlAttribute(name = "force")
    public void setForce(String force) {
        this.force = force;
    }

    public String getResource() {
        return resource;
    }

    @XmlAttribute(name = "resource")
    public void setResource(String resource) {
        this.resource = resource;
    }
}
