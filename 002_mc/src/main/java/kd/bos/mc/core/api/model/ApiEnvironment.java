/*
 * Immutable value holding a cloud environment's id, number, name and microservice base URL behind
 * the Environment interface; ApiTenant points at one, and ApiOption reads its URL when request
 * addresses are built.
 */
package kd.bos.mc.core.api.model;

import kd.bos.mc.core.env.Environment;

/**
 * 云环境模型
 *
 */
public class ApiEnvironment implements Environment {

    private final long id;

    private final String number;

    private final String name;

    /**
     * Request paths are appended to this directly, with no separator added.
     */
    private final String mserviceUrl;

    public ApiEnvironment(long id, String number, String name, String mserviceUrl) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.mserviceUrl = mserviceUrl;
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public String getNumber() {
        return this.number;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String mserviceUrl() {
        return this.mserviceUrl;
    }
}
