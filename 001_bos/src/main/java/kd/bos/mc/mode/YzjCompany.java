/*
 * Holds a data centre's Yzj enterprise settings as a mutable, serializable bean. Values are kept
 * exactly as set, with no checks or derivation.
 */
package kd.bos.mc.mode;

import java.io.Serializable;

/**
 * 数据中心的云之家企业信息(mc_yzjcompany_entity)
 */
public class YzjCompany implements Serializable {

    /**
     * Java serialization compares this id when reading an object back, so it needs to change when
     * the fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;
    private long tenantId;
    private String companyName;
    // 云之家企业号
    private String eid;
    /**
     * Stored as given; this bean neither reads nor checks the file it refers to.
     */
    private String keyFile;
    private String yzjurl;
    private String yzjWeb;
    private String yzjOrg;
    // 共享已有云之家时的账号
    private String yzjAccount;

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getKeyFile() {
        return keyFile;
    }

    public void setKeyFile(String keyFile) {
        this.keyFile = keyFile;
    }

    public String getYzjurl() {
        return yzjurl;
    }

    public void setYzjurl(String yzjurl) {
        this.yzjurl = yzjurl;
    }

    public String getYzjWeb() {
        return yzjWeb;
    }

    public void setYzjWeb(String yzjWeb) {
        this.yzjWeb = yzjWeb;
    }

    public String getYzjOrg() {
        return yzjOrg;
    }

    public void setYzjOrg(String yzjOrg) {
        this.yzjOrg = yzjOrg;
    }

    public String getYzjAccount() {
        return yzjAccount;
    }

    public void setYzjAccount(String yzjAccount) {
        this.yzjAccount = yzjAccount;
    }
}
