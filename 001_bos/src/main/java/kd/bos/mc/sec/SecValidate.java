package kd.bos.mc.sec;

/**
 * 开发资源同步的前置校验
 */
public interface SecValidate {

    /**
     * @return 静态资源与应用仓库是否在同一机器上
     */
    boolean sameSource();

    /**
     * @return 是否支持当前应用仓库服务(不支持nginx、windows)
     */
    boolean supportServer();
}
