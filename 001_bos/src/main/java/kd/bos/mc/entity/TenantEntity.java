/*
 * Field key constants for tenant records: identity and domain, cluster, locale, license data and
 * sync flags, with the tenant's languages held in the languageentry entry. LicenseSource.get reads
 * the licensesource value, where "0", "1" and "2" select the private, public and ISV sources and
 * anything else falls back to private.
 */
package kd.bos.mc.entity;

public class TenantEntity {

    /**
     * 租户实体编码
     */
    public static final String ENTITY_NAME = "mc_tenants";

    public static final String ID = "id";
    /**
     * 租户编码
     */
    public static final String BILL_NO = "billno";
    public static final String NAME = "name";
    /**
     * 域名
     */
    public static final String DOMAIN_NAME = "domainname";
    /**
     * 所属集群
     */
    public static final String CLUSTER = "cluster";
    /**
     * 时区
     */
    public static final String TIME_ZONE = "timezone";
    /**
     * 默认语言
     */
    public static final String LANGUAGE = "language";
    /**
     * 特征码
     */
    public static final String SIGNATURE = "signature";
    /**
     * 产品实例编码
     */
    public static final String PROD_INST_CODE = "prodinstcode";
    /**
     * 许可来源
     */
    public static final String LICENSE_SOURCE = "licensesource";
    public static final String LICENSE_NUM = "licensenum";
    public static final String LICENSE_EXPIRE = "licenseexpire";
    public static final String NEW_LICENSE = "newlicense";
    public static final String DATACENTER_NUM = "datacenternum";
    /**
     * 参与产品改进计划
     */
    public static final String JOIN_IMPROVEMENT = "joinimprovement";
    /**
     * 是否已同步至DataOne
     */
    public static final String SYNCHRONIZED = "synchronized";
    public static final String CREATE_TIME = "createtime";
    public static final String MODIFY_TIME = "modifytime";
    /**
     * 语言分录
     */
    public static final String LANG_ID = "languageentry.langid";
    /**
     * Dotted keys point at fields of languageentry rows, one row per tenant language.
     */
    public static final String LANG_NUMBER = "languageentry.langnumber";
    public static final String LANG_NAME = "languageentry.langname";
    public static final String LANG_IS_DEFAULT = "languageentry.isdefault";
}
