package kd.bos.mc.version;

/**
 * 获取 starry 显示版本号
 */
@FunctionalInterface
public interface StarryDisplayNameWrapper<T> {

    String getStarryDisplayName(T t);
}
