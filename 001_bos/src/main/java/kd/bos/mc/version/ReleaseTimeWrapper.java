/*
 * Single-method type that extracts a release time string from a T.
 */
package kd.bos.mc.version;

/**
 * 获取发布时间
 */
@FunctionalInterface
public interface ReleaseTimeWrapper<T> {

    String getReleaseTime(T t);
}
