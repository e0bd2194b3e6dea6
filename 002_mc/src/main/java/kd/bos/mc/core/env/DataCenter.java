/*
 * Serializable data center belonging to one tenant, with id, number and name.
 */
package kd.bos.mc.core.env;

import java.io.Serializable;

/**
 * 实例模型
 *
 */
public interface DataCenter extends Serializable {

    Tenant tenant();

    long getId();

    String getNumber();

    String getName();
}
