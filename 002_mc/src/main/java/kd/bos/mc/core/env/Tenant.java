/*
 * Serializable tenant that knows its environment, plus id, number and name.
 */
package kd.bos.mc.core.env;

import java.io.Serializable;

/**
 * 实例模型
 *
 */
public interface Tenant extends Serializable {

    Environment environment();

    long getId();

    String getNumber();

    String getName();
}
