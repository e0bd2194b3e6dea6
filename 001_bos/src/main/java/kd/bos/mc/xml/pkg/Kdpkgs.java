/*
 * Maps the root kdpkgs XML element to a JAXB-bound bean. The isv, ver and appGroup values are read
 * from attributes, and every other property is read from a child element. JAXB creates the object
 * through the no-argument constructor and fills it by calling the annotated setters, after which
 * callers read the result through the getters. The getters hand back the stored objects and sets
 * themselves rather than copies, so changes made through them alter this instance.
 */
package kd.bos.mc.xml.pkg;

import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "kdpkgs")
public class Kdpkgs {

    private String isv;

    private String ver;

    private String appGroup;

    private Description description;

    private Set<Product> products;

    private Set<Kdpkg> kdpkg;

    private String serviceOlap;

    private StaticResource staticResource;

    private ServiceFileServer serviceFileServer;

    private MserviceRuntimeEnvironments mserviceRuntimeEnvironments;

    private Format format;

    public Kdpkgs() {
    }

    public String getIsv() {
        return isv;
    }

    @XmlAttribute(name = "isv")
    public void setIsv(String isv) {
        this.isv = isv;
    }


    public String getAppGroup() {
        return appGroup;
    }

    @XmlAttribute(name = "appGroup")
    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    public Format getFormat() {
        return format;
    }

    @XmlElement(name = "format")
    public void setFormat(Format format) {
        this.format = format;
    }

    public String getVer() {
        return ver;
    }

    @XmlAttribute(name = "ver")
    public void setVer(String ver) {
        this.ver = ver;
    }

    public Set<Product> getProducts() {
        return products;
    }

    /**
     * Repeated product child elements are gathered into this set, which is kept as passed in and
     * not copied.
     */
    @XmlElement(name = "product")
    public void setProducts(Set<Product> products) {
        this.products = products;
    }

    public String getServiceOlap() {
        return serviceOlap;
    }

    /**
     * serviceOlap is bound as a child element holding plain text, unlike the string values bound
     * from attributes.
     */
    @XmlElement(name = "serviceOlap")
    public void setServiceOlap(String serviceOlap) {
        this.serviceOlap = serviceOlap;
    }

    public StaticResource getStaticResource() {
        return staticResource;
    }

    @XmlElement(name = "staticResource")
    public void setStaticResource(StaticResource staticResource) {
        this.staticResource = staticResource;
    }

    public ServiceFileServer getServiceFileServer() {
        return serviceFileServer;
    }

    @XmlElement(name = "serviceFileServer")
    public void setServiceFileServer(ServiceFileServer serviceFileServer) {
        this.serviceFileServer = serviceFileServer;
    }

    public MserviceRuntimeEnvironments getMserviceRuntimeEnvironments() {
        return mserviceRuntimeEnvironments;
    }

    @XmlElement(name = "mserviceRuntimeEnvironments")
    public void setMserviceRuntimeEnvironments(MserviceRuntimeEnvironments mserviceRuntimeEnvironments) {
        this.mserviceRuntimeEnvironments = mserviceRuntimeEnvironments;
    }

    public Set<Kdpkg> getKdpkg() {
        return kdpkg;
    }

    /**
     * A null argument is ignored, so a value already stored is never cleared through this setter,
     * and getKdpkg returns null only if no non-null set was ever passed.
     */
    @XmlElement(name = "kdpkg")
    public void setKdpkg(Set<Kdpkg> kdpkg) {
        if (Objects.nonNull(kdpkg))
            this.kdpkg = kdpkg;
    }

    public Description getDescription() {
        return description;
    }

    @XmlElement(name = "description")
    public void setDescription(Description description) {
        this.description = description;
    }

}
