/*
 * Holds the settings of one data center as a plain serializable bean: identity and tenant, contact
 * details, login and sso choices, a set of on/off switches, attached databases, and ES log and
 * OLAP settings. Each accessor reads or replaces one field with no checks or conversion, so any
 * validation or link between fields must happen in callers. Collections and dates are handed out
 * and taken in by reference, so a caller that changes a returned map, list or Date changes this
 * object.
 */
package kd.bos.mc.mode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataCenter implements Serializable {

	/**
	 * Fixed so that instances written by Java serialization can still be read after the class is
	 * recompiled; changing it makes earlier serialized data fail to deserialize.
	 */
	private static final long serialVersionUID = -7005818498634250876L;
	/**
	 * Boxed ids stay null until set, unlike the primitive flags, which start as false.
	 */
	private Long centerId;
	private Long tenantId;
	private String dcName;
	private String code;
	private String adminPhone;
	private String adminEmail;
	private String userPhone;
	private String outSystemFlag;
	private String version;
	private String dbRule;//库前缀规则
	private String loginType;
	private String ssoPlugin;
	/**
	 * Under JavaBeans naming these flags appear as properties "default", "synchronize" and
	 * "enable" through isDefault/setDefault and the similar pairs, not under the field names.
	 */
	private boolean isDefault = false;
	private boolean isSynchronize = false;
	private boolean isEnable = false;
	private boolean dbReadOnly = false;//数据中心物理数据库启用读写分离
	/**
	 * Starts empty rather than null, so getVersions can be iterated at once; setVersions may still
	 * replace it with null.
	 */
	private Map<String, String> versions = new HashMap<>();
	// 单应用生产环境管理,生产中心对应的环境名称
	private Map<String, String> displayName = new HashMap<>();
	/**
	 * Separate from isSynchronize; no code in this class sets one from the other.
	 */
	private boolean hasSynchronize = false;

	private String useYzj;
	private YzjCompany yzjCompany;
	/**
	 * Same empty-start rule as the maps; entries are DataBase objects.
	 */
	private List<DataBase> dataBaseList = new ArrayList<>();
	private String esLogIds;
	private Long esCluster;
	/**
	 * Not initialised explicitly, so it starts false like the other flags.
	 */
	private boolean isEsLogEnable;
	private String esLogArchiveInfo;
	// 跨中心数据同步
	private boolean isDtsEnable = false;


	private String dcDomain;
	private Date createTime;
	private Date modifyTime;
	private String olapIds;

	// OLAP内存预算
	private long olapBudget;

	public Map<String, String> getDisplayName() {
		return displayName;
	}

	public void setDisplayName(Map<String, String> displayName) {
		this.displayName = displayName;
	}

	public boolean isHasSynchronize() {
		return hasSynchronize;
	}

	public void setHasSynchronize(boolean hasSynchronize) {
		this.hasSynchronize = hasSynchronize;
	}

	public Long getCenterId() {
		return centerId;
	}

	public void setCenterId(Long centerId) {
		this.centerId = centerId;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public String getDcName() {
		return dcName;
	}

	public void setDcName(String dcName) {
		this.dcName = dcName;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getAdminPhone() {
		return adminPhone;
	}

	public void setAdminPhone(String adminPhone) {
		this.adminPhone = adminPhone;
	}

	public String getAdminEmail() {
		return adminEmail;
	}

	public void setAdminEmail(String adminEmail) {
		this.adminEmail = adminEmail;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public String getOutSystemFlag() {
		return outSystemFlag;
	}

	public void setOutSystemFlag(String outSystemFlag) {
		this.outSystemFlag = outSystemFlag;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDbRule() {
		return dbRule;
	}

	public void setDbRule(String dbRule) {
		this.dbRule = dbRule;
	}

	public String getSsoPlugin() {
		return ssoPlugin;
	}

	public void setSsoPlugin(String ssoPlugin) {
		this.ssoPlugin = ssoPlugin;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public boolean isSynchronize() {
		return isSynchronize;
	}

	/**
	 * The parameter name differs from the field, but it sets isSynchronize, not hasSynchronize.
	 */
	public void setSynchronize(boolean isSynchorized) {
		this.isSynchronize = isSynchorized;
	}

	public String getUseYzj() {
		return useYzj;
	}

	public void setUseYzj(String useYzj) {
		this.useYzj = useYzj;
	}

	public YzjCompany getYzjCompany() {
		return yzjCompany;
	}

	public void setYzjCompany(YzjCompany yzjCompany) {
		this.yzjCompany = yzjCompany;
	}

	public List<DataBase> getDataBaseList() {
		return dataBaseList;
	}

	/**
	 * Stores the caller's list itself, so later changes by the caller show up here, and passing
	 * null makes getDataBaseList return null.
	 */
	public void setDataBaseList(List<DataBase> dataBaseList) {
		this.dataBaseList = dataBaseList;
	}

	public boolean isEnable() {
		return isEnable;
	}

	public void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
	}

	public String getLoginType() {
		return loginType;
	}

	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}

	public Map<String, String> getVersions() {
		return versions;
	}

	public void setVersions(Map<String, String> versions) {
		this.versions = versions;
	}

	public boolean isDbReadOnly() {
		return dbReadOnly;
	}

	public void setDbReadOnly(boolean dbReadOnly) {
		this.dbReadOnly = dbReadOnly;
	}

	public boolean isDtsEnable() {
		return isDtsEnable;
	}

	public void setDtsEnable(boolean dtsEnable) {
		isDtsEnable = dtsEnable;
	}

	public String getDcDomain() {
		return dcDomain;
	}

	public void setDcDomain(String dcDomain) {
		this.dcDomain = dcDomain;
	}

	public String getEsLogIds() {
		return esLogIds;
	}

	public void setEsLogIds(String esLogIds) {
		this.esLogIds = esLogIds;
	}

	public boolean isEsLogEnable() {
		return isEsLogEnable;
	}

	public void setEsLogEnable(boolean esLogEnable) {
		isEsLogEnable = esLogEnable;
	}

	/**
	 * Date is mutable and returned as stored, so changing the returned object changes this
	 * record's create time.
	 */
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	public String getOlapIds() {
		return olapIds;
	}

	public void setOlapIds(String olapIds) {
		this.olapIds = olapIds;
	}

	public String getEsLogArchiveInfo() {
		return esLogArchiveInfo;
	}

	public void setEsLogArchiveInfo(String esLogArchiveInfo) {
		this.esLogArchiveInfo = esLogArchiveInfo;
	}

	/**
	 * Boxed, so a data center with no cluster assigned returns null; unboxing it to long at the
	 * call site would throw NullPointerException.
	 */
	public Long getEsCluster() {
		return esCluster;
	}

	public void setEsCluster(Long esCluster) {
		this.esCluster = esCluster;
	}

	/**
	 * olapBudget is a primitive long, so an unset budget reads as 0 rather than null.
	 */
	public long getOlapBudget() {
		return olapBudget;
	}

	public void setOlapBudget(long olapBudget) {
		this.olapBudget = olapBudget;
	}
}
