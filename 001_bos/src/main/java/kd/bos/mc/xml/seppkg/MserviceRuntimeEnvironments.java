/*
 * Empty type with only a no-arg constructor; it binds no attributes or child elements.
 */
package kd.bos.mc.xml.seppkg;

/**
 * 微服务运行环境节点，MC升级不处理其内容
 */
public class MserviceRuntimeEnvironments {

    public MserviceRuntimeEnvironments() {
    }
}
