/*
 * Serializable mutable bean with four string fields describing a data center in upgrade details,
 * each exposed through a plain getter and setter with no validation.
 */
package kd.bos.mc.common.entity;

import java.io.Serializable;

/**
 * <pre>
 *   升级详情中的数据中心信息
 * </pre>
 */
public class UpgradeDcInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized forms compatible while the fields stay compatible;
     * changing it stops earlier serialized instances from deserializing.
     */
    private static final long serialVersionUID = -3391525406425018283L;

    /**
     * 数据中心id
     */
    private String id;

    /**
     * 数据中心名称
     */
    private String name;

    /**
     * 租户编码
     */
    private String tenant;

    /**
     * 数据中心服务地址
     */
    private String serviceUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }
}
