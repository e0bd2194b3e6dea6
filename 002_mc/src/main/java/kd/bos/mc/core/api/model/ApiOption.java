/*
 * Top-level parameters for remote calls: a data center's id, number and name plus the tenant it
 * belongs to. Request builders and Identity read the base URL and tenant alias through it; both
 * are worked out on each call by walking from tenant to environment rather than stored here.
 * paramsCheck is run before a token request is sent.
 */
package kd.bos.mc.core.api.model;

import kd.bos.mc.core.env.DataCenter;
import kd.bos.mc.core.env.Environment;
import kd.bos.mc.core.env.Tenant;
import kd.bos.util.StringUtils;

/**
 * 远程接口顶级参数
 *
 */
public class ApiOption implements DataCenter {

    /**
     * Data center id; Identity sends it as accountId when asking for a token.
     */
    private final long id;

    private final String number;

    private final String name;

    private final Tenant tenant;

    public ApiOption(long id, String number, String name, Tenant tenant) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.tenant = tenant;
    }

    public Environment environment() {
        return tenant().environment();
    }

    @Override
    public Tenant tenant() {
        return tenant;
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

    public String mserviceUrl() {
        return tenant.environment().mserviceUrl();
    }

    /**
     * The tenant's number serves as the alias sent in request headers and bodies.
     */
    public String tenantAlias() {
        return tenant.getNumber();
    }

    public void paramsCheck() {

        // Throws when the base URL or tenant alias is null or empty; Identity turns this into
        // error 626.
        if (StringUtils.isEmpty(mserviceUrl()) || StringUtils.isEmpty(tenantAlias()) || StringUtils.isEmpty(String.valueOf(this.getId()))) {

            // 存在参数为空
            throw new IllegalArgumentException("存在参数为空");
        }
    }

    @Override
    public String toString() {
        return "ApiOption{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", tenantAlias='" + tenantAlias() + '\'' +
                ", mserviceUrl='" + mserviceUrl() + '\'' +
                '}';
    }
}
