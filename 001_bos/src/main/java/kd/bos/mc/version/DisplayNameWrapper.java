/*
 * Single-method type that extracts a display version string from a T.
 */
package kd.bos.mc.version;

/**
 * 获取显示版本号(开发版本号)，未配置时一般取版本号
 */
@FunctionalInterface
public interface DisplayNameWrapper<T> {

    String getDisplayName(T t);
}
