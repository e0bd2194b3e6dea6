/*
 * Fluent builder for a DataCenter. Each fill method adds one piece of data and returns the
 * builder, so calls chain and end with create, which returns the assembled DataCenter. Every step
 * declares that it may throw any exception.
 */
package kd.bos.mc.datacenter;

import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.YzjCompany;

/**
 * 数据中心构建器
 */
public interface DataCenterBuilder {

    /**
     * 填充租户数据
     */
    DataCenterBuilder createTenant(String tenantId) throws Exception;

    /**
     * 填充云之家数据
     */
    DataCenterBuilder createYzjCompany(YzjCompany yzjCompany) throws Exception;

    /**
     * 填充数据库规则模板
     */
    DataCenterBuilder createDbCenterTemplate(Long templateId) throws Exception;

    /**
     * 填充数据库数据
     */
    DataCenterBuilder createDataBase(Long DBConnectionId) throws Exception;

    /**
     * 填充默认数据中心标识
     */
    DataCenterBuilder isDefault(Boolean isDefault) throws Exception;

    /**
     * 填充启用标识
     */
    DataCenterBuilder isEnable(Boolean enable) throws Exception;

    DataCenter create() throws Exception;
}
