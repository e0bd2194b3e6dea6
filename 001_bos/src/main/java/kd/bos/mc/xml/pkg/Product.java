/*
 * Maps a product element of a patch. It holds descriptive string attributes, a force flag parsed
 * as a boolean, and a set of app child elements that JAXB fills through setApp. The class only
 * stores values and contains no logic.
 */
package kd.bos.mc.xml.pkg;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * 补丁中的产品
 */
public class Product {

    private String name;

    private String nameCN;

    private String version;

    /**
     * As a primitive boolean it is false when the force attribute is absent. When the attribute is
     * present, JAXB parses it as xs:boolean, accepting true, false, 1 or 0.
     */
    private boolean force;

    /**
     * Kept as raw text; no date parsing happens here.
     */
    private String releaseTime;

    private String displayName;

    private String stdDisplayName;

    private String language;

    /**
     * App does not override equals or hashCode, so every app element stays a separate entry even
     * when its attributes match another. Iteration order follows the Set implementation in use and
     * need not match document order.
     */
    private Set<App> app;

    public Product() {
    }

    public String getName() {
        return name;
    }

    @XmlAttribute(name = "name")
    public void setName(String name) {
        this.name = name;
    }

    public String getNameCN() {
        return nameCN;
    }

    @XmlAttribute(name = "nameCN")
    public void setNameCN(String nameCN) {
        this.nameCN = nameCN;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The Java property version maps to the XML attribute ver.
     */
    @XmlAttribute(name = "ver")
    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isForce() {
        return force;
    }

    @XmlAttribute(name = "force")
    public void setForce(boolean force) {
        this.force = force;
    }

    public String getReleaseTime() {
        return releaseTime;
    }

    @XmlAttribute(name = "releaseTime")
    public void setReleaseTime(String releaseTime) {
        this.releaseTime = releaseTime;
    }

    public String getDisplayName() {
        return displayName;
    }

    @XmlAttribute(name = "displayName")
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getStdDisplayName() {
        return stdDisplayName;
    }

    @XmlAttribute(name = "stdDisplayName")
    public void setStdDisplayName(String stdDisplayName) {
        this.stdDisplayName = stdDisplayName;
    }

    public String getLanguage() {
        return language;
    }

    @XmlAttribute(name = "language")
    public void setLanguage(String language) {
        this.language = language;
    }

    public Set<App> getApp() {
        return app;
    }

    @XmlElement(name = "app")
    public void setApp(Set<App> app) {
        this.app = app;
    }
}
