/*
 * Holds one tenant's data as a mutable bean: identity, domain, cluster record, product instance
 * code, languages, licence counts, dates and sync flags. Fields are read and written through plain
 * accessors with no logic, so keeping them consistent with each other is left to callers. The
 * language list and the default language id are stored separately, and the cluster is kept as a
 * whole DynamicObject rather than an id.
 */
package kd.bos.mc.mode;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.license.LicenseSource;

/**
 * 租户(mc_tenants)
 */
public class Tenant {

    /**
     * A primitive long, so an unset id reads as 0.
     */
    private long id;
    private String billNo;
    private String name;
    private String domainName;
    // 所属集群
    private DynamicObject cluster;
    private String signature;
    // 产品实例编码
    private String prodnstCode;
    /**
     * The list reference is stored and returned as given, so changes made through either side show
     * on the other.
     */
    private List<Language> language;
    // 默认语言ID
    private long languageID;
    private long timeZone;
    /**
     * Plain int counts that read as 0 when unset.
     */
    private int licenseNum;
    private int datacenterNum;
    /**
     * Date objects are stored and returned by reference, so changing a returned Date also changes
     * this tenant's value.
     */
    private Date createDate;
    private Date modifyDate;
    private Date expireDate;
    private boolean newLicense;
    // 参与产品改进计划
    private boolean joinImprovement;
    // 是否已同步至DataOne
    private boolean isSynchronized;
    /**
     * Null until set; no default source is chosen here.
     */
    private LicenseSource licenseSource;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public DynamicObject getCluster() {
        return cluster;
    }

    public void setCluster(DynamicObject cluster) {
        this.cluster = cluster;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getProdnstCode() {
        return prodnstCode;
    }

    public void setProdnstCode(String prodnstCode) {
        this.prodnstCode = prodnstCode;
    }

    public List<Language> getLanguage() {
        return language;
    }

    public void setLanguage(List<Language> language) {
        this.language = language;
    }

    public long getLanguageID() {
        return languageID;
    }

    public void setLanguageID(long languageID) {
        this.languageID = languageID;
    }

    public long getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(long timeZone) {
        this.timeZone = timeZone;
    }

    public int getLicenseNum() {
        return licenseNum;
    }

    public void setLicenseNum(int licenseNum) {
        this.licenseNum = licenseNum;
    }

    public int getDatacenterNum() {
        return datacenterNum;
    }

    public void setDatacenterNum(int datacenterNum) {
        this.datacenterNum = datacenterNum;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public boolean isNewLicense() {
        return newLicense;
    }

    public void setNewLicense(boolean newLicense) {
        this.newLicense = newLicense;
    }

    public boolean isJoinImprovement() {
        return joinImprovement;
    }

    public void setJoinImprovement(boolean joinImprovement) {
        this.joinImprovement = joinImprovement;
    }

    /**
     * Named after the field isSynchronized; it is a plain getter and has nothing to do with Java
     * thread synchronization.
     */
    public boolean isSynchronized() {
        return isSynchronized;
    }

    public void setSynchronized(boolean isSynchronized) {
        this.isSynchronized = isSynchronized;
    }

    public LicenseSource getLicenseSource() {
        return licenseSource;
    }

    public void setLicenseSource(LicenseSource licenseSource) {
        this.licenseSource = licenseSource;
    }
}
