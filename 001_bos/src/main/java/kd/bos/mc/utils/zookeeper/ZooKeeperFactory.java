package kd.bos.mc.utils.zookeeper;

import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

/**
 * 集群 Zookeeper 客户端工厂
 * url 格式：host:port[,host:port][/rootPath][?user=xx&password=xx]
 */
public class ZooKeeperFactory {

    private ZooKeeperFactory() {
    }

    /**
     * 获取已启动的客户端，同一 url 共用
     */
    public static CuratorFramework getZKClient(String url) {
        return ZKFactory.getZKClient(url);
    }

    /**
     * @return 根路径，以 / 结尾，未配置时为 /
     */
    public static String parseRootPath(String url) {
        return ZKFactory.getZkRootPath(url);
    }
}
