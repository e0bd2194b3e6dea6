/*
 * Field key constants for a product version currently installed in a data center. They cover the
 * data center, the product number with its several display names, release time, developer, version
 * text and format, region, and the time the upgrade ran.
 */
package kd.bos.mc.entity;

public class DatacenterVersionsEntity {

    /**
     * 数据中心当前产品版本实体编码
     */
    public static final String ENTITY_NAME = "mc_datacenter_versions";

    public static final String ID = "id";
    public static final String DATACENTER_ID = "datacenterid";
    public static final String PRODUCT_NUMBER = "productnumber";
    public static final String PRODUCT_NAME = "productname";
    public static final String DISPLAY_NAME = "displayname";
    public static final String STD_DISPLAY_NAME = "stddisplayname";
    public static final String STARRY_DISPLAY_NAME = "starrydisplayname";
    public static final String RELEASE_TIME = "releasetime";
    /**
     * 开发商
     */
    public static final String ISV = "isv";
    public static final String VERSION = "version";
    public static final String FORMAT_VER = "formatver";
    public static final String REGION = "region";
    /**
     * 升级执行时间
     */
    public static final String EXECUTE_TIME = "executetime";
}
