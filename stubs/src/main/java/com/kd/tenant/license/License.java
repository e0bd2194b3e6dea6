// Stand-in for the licence library's License: a licence file's content and, once verified, its data.
// Verification always refuses here (no licence is ever valid on this host), so the data stays empty.
package com.kd.tenant.license;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class License {

    private final String content;
    private final Map<String, Object> data = new HashMap<>();
    private String filename;
    private String cdKey;

    protected License(String content) {
        this.content = content;
    }

    /** 校验许可签名并读取内容：本环境没有任何有效许可，一律拒绝 */
    public void readLicense() throws Exception {
        throw new Exception("许可校验失败：本环境不认可任何许可");
    }

    public String getContent() {
        return content;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getCdKey() {
        return cdKey;
    }

    public void setCdKey(String cdKey) {
        this.cdKey = cdKey;
    }

    @SuppressWarnings("unchecked")
    public List<License> getChildren() {
        return (List<License>) data.getOrDefault("children", new ArrayList<License>());
    }

    @SuppressWarnings("rawtypes")
    public List getModuleDetails() {
        return (List) data.getOrDefault("moduleDetails", new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getApp() {
        return (Map<String, String>) data.get("app");
    }

    @SuppressWarnings("unchecked")
    public List<LicenseProductInfo> getProductInfoList() {
        return (List<LicenseProductInfo>) data.get("productInfoList");
    }

    public String getId() {
        return str("id");
    }

    public String getOldSn() {
        return str("oldSn");
    }

    public String getProductInstanceID() {
        return str("productInstanceID");
    }

    public String getProductID() {
        return str("productID");
    }

    public String getProductTag() {
        return str("productTag");
    }

    public String getOldProductTag() {
        return str("oldProductTag");
    }

    public String getSource() {
        return str("source");
    }

    public String getIndustry() {
        return str("industry");
    }

    public String getUserName() {
        return str("userName");
    }

    public String getSoftwareName() {
        return str("softwareName");
    }

    public String getSoftwareCode() {
        return str("softwareCode");
    }

    public String getVersion() {
        return str("version");
    }

    public String getProductVersion() {
        return str("productVersion");
    }

    public String getLicenseType() {
        return str("licenseType");
    }

    public int getType() {
        Object v = data.get("type");
        return v == null ? 0 : ((Number) v).intValue();
    }

    public int getRealType() {
        Object v = data.get("realType");
        return v == null ? 0 : ((Number) v).intValue();
    }

    public String getSceneType() {
        return str("sceneType");
    }

    public String getRegUsers() {
        return str("regUsers");
    }

    public boolean isTrial() {
        return Boolean.TRUE.equals(data.get("trial"));
    }

    public boolean isShowWatermark() {
        return Boolean.TRUE.equals(data.get("showWatermark"));
    }

    public Date getLicCreateDate() {
        return (Date) data.get("licCreateDate");
    }

    public Date getCreateDate() {
        return (Date) data.get("createDate");
    }

    public Date getExpireDate() {
        return (Date) data.get("expireDate");
    }

    private String str(String key) {
        Object v = data.get(key);
        return v == null ? null : String.valueOf(v);
    }
}
