/*
 * Empty type with only a no-arg constructor, so it binds no data.
 */
package kd.bos.mc.xml.pkg;

/**
 * 文件服务资源节点，MC升级不处理其内容
 */
public class ServiceFileServer {

    public ServiceFileServer() {
    }
}
