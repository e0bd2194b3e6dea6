/*
 * Single-method type that extracts a release version string from a T.
 */
package kd.bos.mc.version;

/**
 * 获取发布版本号
 */
@FunctionalInterface
public interface StdDisplayNameWrapper<T> {

    String getStdDisplayName(T t);
}
