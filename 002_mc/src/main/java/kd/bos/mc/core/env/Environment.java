/*
 * Serializable cloud environment: id, number, name and microservice base URL.
 */
package kd.bos.mc.core.env;

import java.io.Serializable;

/**
 * 云环境模型
 *
 */
public interface Environment extends Serializable {
    long getId();

    String getNumber();

    String getName();

    String mserviceUrl();

}
