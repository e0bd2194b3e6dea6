/*
 * Process-wide singleton sender for the cluster this instance runs in. It takes the environment
 * number from the cluster name and the address from the system property configUrl, and gets the
 * client and root path from ZKFactory. isAvailable always returns true. Both getDataOrDefault
 * overloads and getChildren throw UnsupportedOperationException. getCommonVarData reads the common
 * var node.
 */
package kd.bos.mc.utils.zookeeper;

import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.mc.mode.Pair;
import kd.bos.zk.ZKFactory;

/**
 * 单例的形式获取zkClient
 *
 */
@SuppressWarnings("unused")
public class SelfZookeeperSender extends BaseZookeeperSender {

    /**
     * The JVM initialises this holder class on the first getInstance call, which makes creation
     * lazy and thread-safe.
     */
    private static class SingletonHolder {
        static SelfZookeeperSender sender = new SelfZookeeperSender();
    }

    public static SelfZookeeperSender getInstance() {
        return SingletonHolder.sender;
    }

    private SelfZookeeperSender() {
        this.envNum = Instance.getClusterName();
        this.zkUrl = System.getProperty("configUrl");
        this.zkClient = ZKFactory.getZKClient(this.zkUrl);
        this.zkRootPath = ZKFactory.getZkRootPath(this.zkUrl);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String getDataOrDefault(String key) throws Exception{
        throw new UnsupportedOperationException("empty impl");
    }

    @Override
    public String getDataOrDefault(String key, String defaultValue) throws Exception {
        throw new UnsupportedOperationException("empty impl");
    }

    @Override
    public List<Pair<String, String>> getChildren(String key) throws Exception {
        throw new UnsupportedOperationException("empty impl");
    }

    public String getCommonVarData(String key) throws Exception {
        // Reads "<root><env>/config/common/var/<key>" through the base getData, so an empty key is
        // rejected.
        return getData(getCommonVarPath() + key);
    }
}
