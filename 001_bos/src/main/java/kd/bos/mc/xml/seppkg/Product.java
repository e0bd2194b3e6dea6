/*
 * Maps the product element of a per-app patch: descriptive string attributes, a force flag, and
 * two nested child elements, field and dependencies, each bound to a single object. Unlike the
 * Product in the pkg package, apps are reached through the Field child rather than held directly,
 * and a starryDisplayName attribute is added.
 */
package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * 分应用补丁的产品，一个补丁只含一个产品
 */
public class Product {

    private String name;

    private String nameCN;

    private String version;

    /**
     * As a primitive boolean it is false when the force attribute is absent; when present, JAXB
     * parses it as xs:boolean.
     */
    private boolean force;

    private String releaseTime;

    private String displayName;

    private String stdDisplayName;

    private String starryDisplayName;

    private String language;

    /**
     * A single Field object, not a collection, so the mapping expects at most one field element
     * per product.
     */
    private Field field;

    /**
     * A wrapper element whose own dependency children fill Dependencies; it stays null unless a
     * dependencies element is bound.
     */
    private Dependencies dependencies;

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

    public String getStarryDisplayName() {
        return starryDisplayName;
    }

    @XmlAttribute(name = "starryDisplayName")
    public void setStarryDisplayName(String starryDisplayName) {
        this.starryDisplayName = starryDisplayName;
    }

    public String getLanguage() {
        return language;
    }

    @XmlAttribute(name = "language")
    public void setLanguage(String language) {
        this.language = language;
    }

    public Field getField() {
        return field;
    }

    @XmlElement(name = "field")
    public void setField(Field field) {
        this.field = field;
    }

    public Dependencies getDependencies() {
        return dependencies;
    }

    @XmlElement(name = "dependencies")
    public void setDependencies(Dependencies dependencies) {
        this.dependencies = dependencies;
    }
}
