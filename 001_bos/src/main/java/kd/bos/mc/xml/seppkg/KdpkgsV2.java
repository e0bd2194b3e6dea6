/*
 * Maps a kdpkgs root element to a JAXB-bound bean, using the same root name as Kdpkgs in the pkg
 * package, so one document shape can be read into either class. Besides isv, ver and appGroup,
 * this class reads a releaseTime attribute and a single product element instead of a set. It also
 * adds increment, remove and region children. JAXB builds it through the no-argument constructor
 * and the annotated setters, and the getters return the stored references, not copies.
 */
package kd.bos.mc.xml.seppkg;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "kdpkgs")
public class KdpkgsV2 {

    private String isv;

    private String ver;

    private String releaseTime;

    private String appGroup;

    private Description description;

    private Product product;

    private Set<Kdpkg> kdpkg;

    private Set<Increment> increments;

    private Set<Remove> removes;

    private String serviceOlap;

    private StaticResource staticResource;

    private ServiceFileServer serviceFileServer;

    private MserviceRuntimeEnvironments mserviceRuntimeEnvironments;

    private Region region;

    private Format format;


    public KdpkgsV2() {
    }

    /**
     * This setter is private, so code outside the class can read the removes set but not replace
     * it. Repeated remove elements are gathered into the set.
     */
    @XmlElement(name = "remove")
    private void setRemoves(Set<Remove> removes) {
        this.removes = removes;
    }

    public Set<Remove> getRemoves() {
        return removes;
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

    public Region getRegion() {
        return region;
    }

    /**
     * Kdpkgs has no region property; here it is bound from a region child element.
     */
    @XmlElement(name = "region")
    public void setRegion(Region region) {
        this.region = region;
    }

    public String getIsv() {
        return isv;
    }

    @XmlAttribute(name = "isv")
    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getVer() {
        return ver;
    }

    @XmlAttribute(name = "ver")
    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getReleaseTime() {
        return releaseTime;
    }

    /**
     * releaseTime is kept as the raw attribute text, with no parsing or format check here.
     */
    @XmlAttribute(name = "releaseTime")
    public void setReleaseTime(String releaseTime) {
        this.releaseTime = releaseTime;
    }

    public Description getDescription() {
        return description;
    }

    @XmlElement(name = "description")
    public void setDescription(Description description) {
        this.description = description;
    }

    public Product getProduct() {
        return product;
    }

    /**
     * A single Product is held here, whereas Kdpkgs collects product elements into a set.
     */
    @XmlElement(name = "product")
    public void setProduct(Product product) {
        this.product = product;
    }

    public Set<Kdpkg> getKdpkg() {
        return kdpkg;
    }

    /**
     * Unlike Kdpkgs.setKdpkg, this setter stores a null argument, so passing null clears any
     * earlier set.
     */
    @XmlElement(name = "kdpkg")
    public void setKdpkg(Set<Kdpkg> kdpkg) {
        this.kdpkg = kdpkg;
    }

    /**
     * Repeated increment child elements are gathered into this set, which is stored as passed
     * without copying.
     */
    @XmlElement(name = "increment")
    public void setIncrements(Set<Increment> increments) {
        this.increments = increments;
    }

    public Set<Increment> getIncrements() {
        return increments;
    }

    public String getServiceOlap() {
        return serviceOlap;
    }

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


}
