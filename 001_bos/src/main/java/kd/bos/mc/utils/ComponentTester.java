package kd.bos.mc.utils;

/**
 * 组件连接测试接口
 */
public interface ComponentTester {

    /**
     * @return 能否连接
     */
    boolean test();
}
