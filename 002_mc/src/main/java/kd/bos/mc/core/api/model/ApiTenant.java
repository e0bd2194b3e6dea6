/*
 * Tenant record linking a tenant's id, number and name to the cloud environment it runs in;
 * ApiOption reaches the microservice URL through environment().
 */
package kd.bos.mc.core.api.model;

import kd.bos.mc.core.env.Environment;
import kd.bos.mc.core.env.Tenant;

/**
 * 实例模型
 *
 */
public class ApiTenant implements Tenant {

    /**
     * Tenant id; requests send the number, not this id, as the tenant alias.
     */
    private long id;

    // 租户id、租户编码
    private String number;

    // 租户名称
    private String name;

    // 租户所在的云环境
    private Environment environment;

    public ApiTenant(long id, String number, String name, Environment environment) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.environment = environment;
    }

    @Override
    public Environment environment() {
        return environment;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        return name;
    }
}
