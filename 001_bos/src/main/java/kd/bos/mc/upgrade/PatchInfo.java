/*
 * Mutable data holder for one patch package. It carries the jar zips, static resources, dm entries
 * with their per-data-center counts, product info, description flags, the target environment and
 * the data centers. Versions, the XML path, the sep flag and the app selection are filled in later
 * through setters or the chaining appGroup/appIds methods. The full constructor unpacks the dm map
 * and copies the jar list. The getters for jars, dms and data centers return new lists that
 * callers may change freely, while maps and the remove items are returned as stored.
 */
package kd.bos.mc.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.mode.RemoveItem;

public class PatchInfo {
    private List<Jar> jarZips;
    private Map<String, Object> staticRs;
    /**
     * Stays null when no dm map is given, and getDms then returns null instead of an empty list.
     */
    private List<Map<String, Object>> dms = null;

    private List<RemoveItem> removeItems;

    /**
     * Zero and an empty map describe a patch without dm entries; getUpgradeDc dereferences
     * dcsDmCount, so it must be non-null there.
     */
    private int dmCount = 0;
    private Map<String, Integer> dcsDmCount = new HashMap<>(0);
    private String description;
    private Map<String, ProductInfo> productInfo;
    private String isv;
    /** 补丁包统一安装包版本信息 */
    private String ver;
    private boolean standard;
    private boolean isNeedUpgrade;
    private Environment environment;
    private List<DataCenter> dataCenters;

    private String xmlPath;

    private boolean sep;

    private String jarVersion;
    private String dmVersion;
    private String rsVersion;

    private String appGroup;

    private String appIds;

    public PatchInfo() {
    }

    /**
     * dmZips is read under three keys: dm_count (an Integer), dc_dms (counts keyed by data center)
     * and dms (the entry list). The casts are unchecked, so a wrong element type shows up only
     * when the value is read, and a missing dm_count fails on unboxing. A null or empty dmZips
     * keeps the defaults.
     */
    public PatchInfo(List<Jar> jarZips, Map<String, Object> dmZips, Map<String, Object> staticRs, Map<String, ProductInfo> productInfo, String description, String isv, boolean standard, boolean isNeedUpgrade, Environment environment, List<DataCenter> dataCenters,String ver) {
        if (Objects.nonNull(jarZips)){
            // Copied, so later changes to the caller's list are not seen here.
            this.jarZips = new ArrayList<>(jarZips);
        }

        if (dmZips != null && !dmZips.isEmpty()) {
            this.dmCount = (Integer)dmZips.get("dm_count");
            this.dcsDmCount = (Map)dmZips.get("dc_dms");
            this.dms = (List)dmZips.get("dms");
        }

        this.staticRs = staticRs;
        this.productInfo = productInfo;
        this.description = description;
        this.isv = isv;
        this.standard = standard;
        this.isNeedUpgrade = isNeedUpgrade;
        this.environment = environment;
        if (Objects.nonNull(dataCenters)){
            // A null list leaves the field null; a non-null list is stored as given, not copied.
            this.dataCenters = dataCenters;
        }
        this.ver = ver;
        // Every patch built here starts with sep false; setSep changes it afterwards.
        this.sep = false;
    }
    /**
     * Returns this, so calls chain after construction, e.g. new
     * PatchInfo(...).appGroup(g).appIds(ids).
     */
    public PatchInfo appGroup(String appGroup){
        this.appGroup = appGroup;
        return this;
    }
    public PatchInfo appIds(String appIds){
        this.appIds = appIds;
        return this;
    }
    public String getAppGroup() {
        return appGroup;
    }
    public String getAppIds() {
        return appIds;
    }

    public List<Jar> getJarZips() {
        // Returns a copy; replacing the stored list needs setJarZips.
        return Objects.isNull(jarZips) ? null :  new ArrayList<>(jarZips);
    }

    public Map<String, Object> getStaticRs() {
        return staticRs;
    }

    public String getDescription() {
        return description;
    }

    public int getDmCount() {
        return dmCount;
    }

    public Map<String, Integer> getDcsDmCount() {
        return dcsDmCount;
    }

    public List<Map<String, Object>> getDms() {
        return Objects.isNull(dms) ? null : new ArrayList<>(dms);
    }

    public Map<String, ProductInfo> getProductInfo() {
        return productInfo;
    }

    public String getIsv() {
        return isv;
    }

    public boolean isStandard() {
        return standard;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public List<DataCenter> getDataCenters() {
        return Objects.isNull(dataCenters) ? null : new ArrayList<>(dataCenters);
    }

    public boolean isNeedUpgrade() {
        return isNeedUpgrade;
    }

    public String getJarVersion() {
        return jarVersion;
    }

    public void setJarVersion(String jarVersion) {
        this.jarVersion = jarVersion;
    }

    public String getDmVersion() {
        return dmVersion;
    }

    public void setDmVersion(String dmVersion) {
        this.dmVersion = dmVersion;
    }

    public String getRsVersion() {
        return rsVersion;
    }

    public void setRsVersion(String rsVersion) {
        this.rsVersion = rsVersion;
    }
    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getXmlPath() {
        return xmlPath;
    }

    public void setXmlPath(String xmlPath) {
        this.xmlPath = xmlPath;
    }

    public boolean isSep() {
        return sep;
    }

    public void setSep(boolean sep) {
        this.sep = sep;
    }

    public ProductInfo getFirstProductInfo() {
        // Takes the first value in the map's iteration order, which depends on the map
        // implementation passed in; returns null for an empty map and throws NullPointerException
        // if productInfo was never set.
        final Optional<ProductInfo> first = productInfo.values().stream().findFirst();
        return first.orElse(null);
    }
    /**
     * Stores the list as given, unlike the constructor, which copies it.
     */
    public void setJarZips(List<Jar> jarZips) {
        this.jarZips = jarZips;
    }

    public void setStaticRs(Map<String, Object> staticRs) {
        this.staticRs = staticRs;
    }

    public void setDms(List<Map<String, Object>> dms) {
        this.dms = dms;
    }

    public void setDmCount(int dmCount) {
        this.dmCount = dmCount;
    }

    public void setDcsDmCount(Map<String, Integer> dcsDmCount) {
        this.dcsDmCount = dcsDmCount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setProductInfo(Map<String, ProductInfo> productInfo) {
        this.productInfo = productInfo;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public void setStandard(boolean standard) {
        this.standard = standard;
    }

    public void setNeedUpgrade(boolean needUpgrade) {
        this.isNeedUpgrade = needUpgrade;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public void setDataCenters(List<DataCenter> dataCenters) {
        this.dataCenters = dataCenters;
    }

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    public void setAppIds(String appIds) {
        this.appIds = appIds;
    }

    public String getUpgradeDc(){
        // Joins the data center keys of the dm counts with commas: keys dc1 and dc2 give "dc1,dc2"
        // in map order, and an empty map gives an empty string.
        return String.join(",",getDcsDmCount().keySet());
    }

    public List<RemoveItem> getRemoveItems() {
        return removeItems;
    }

    public void setRemoveItems(List<RemoveItem> removeItems) {
        this.removeItems = removeItems;
    }
}
