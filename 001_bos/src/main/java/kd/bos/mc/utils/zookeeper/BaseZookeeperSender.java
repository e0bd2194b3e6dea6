/*
 * Holds the environment number, ZooKeeper root path, address and Curator client, which subclass
 * constructors fill in. It builds node paths from these fields and reads and writes node data as
 * UTF-8 strings. Every environment path has the form root + envNum + "/". The common prop and
 * common var helpers add a fixed sub-path and the key, then hand off to getData or setData. The
 * read, write, exists and default-read methods reject an empty key with error 626 before they
 * contact ZooKeeper. Subclasses supply isAvailable and getChildren.
 */
package kd.bos.mc.utils.zookeeper;

import java.nio.charset.StandardCharsets;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;

public abstract class BaseZookeeperSender implements CuratorOperation {

    public static final String COMMON_PROP = "config/common/prop/";
    public static final String COMMON_VAR = "config/common/var/";
    /**
     * Payload written by setData when the value is null, so the node still exists but holds no
     * data.
     */
    public static final byte[] EMPTY_BYTES = "".getBytes(StandardCharsets.UTF_8);

    /**
     * Subclass constructors assign this field and the three below it; the path methods concatenate
     * them directly.
     */
    protected String envNum;
    protected String zkRootPath;
    protected String zkUrl;
    protected CuratorFramework zkClient;

    public abstract boolean isAvailable();

    /**
     * Package-private so that EphemeralMarker, in the same package, can build its
     * InterProcessMutex on the raw client.
     */
    CuratorFramework getClient() {
        return zkClient;
    }

    /**
     * zookeeper运行时路径
     */
    public String runtimePath() {
        return getEnvSendPath() + "runtime/";
    }

    /**
     * 路径添加后缀, 比如"/" "\"或其他
     */
    public String appendSuffix(String str, String suffix) {
        // Only one trailing occurrence is checked: appendSuffix("/kd", "/") gives "/kd/", and
        // "/kd/" is returned unchanged.
        return str.endsWith(suffix) ? str : str + suffix;
    }

    /**
     * zk当前环境发布路径
     */
    public String getEnvSendPath() {
        // With zkRootPath "/kd/" and envNum "dev" this gives "/kd/dev/"; the result is correct
        // only because both constructors in DefaultZookeeperSender make the root end in "/".
        return zkRootPath + envNum + "/";
    }

    /**
     * zk集群级配置路径
     */
    public String getCommonPropPath() {
        return getEnvSendPath() + COMMON_PROP;
    }

    /**
     * zk集群级变量路径
     */
    public String getCommonVarPath() {
        return getEnvSendPath() + COMMON_VAR;
    }

    /**
     * 设置zk集群级配置数据
     *
     * @param key key
     * @param value value
     */
    public void setCommonPropData(String key, String value) throws Exception {
        // The key is appended as is, so key "a.b" is written at "/kd/dev/config/common/prop/a.b"
        // in the example above.
        setData(getCommonPropPath() + key, value);
    }

    /**
     * 同步zk集群级配置数据
     *
     * @param key key
     */
    public void syncCommonPropData(String key) throws Exception {
        // Issues a ZooKeeper sync on the node so this client catches up with the leader before a
        // following read.
        zkClient.sync().forPath(getCommonPropPath() + key);
    }

    /**
     * 获取zk集群级配置数据
     *
     * @param key key
     * @return value
     */

    public String getCommonPropData(String key) throws Exception {
        return getData(getCommonPropPath() + key);
    }

    /**
     * 设置zk集群级变量
     *
     * @param key key
     * @param value value
     */

    public void setCommonVarData(String key, String value) throws Exception {
        setData(getCommonVarPath() + key, value);
    }

    /**
     * 发布根路径
     */
    public String getZkRootPath() {
        return zkRootPath;
    }

    /**
     * 环境编码
     */
    public String getEnvNum() {
        return envNum;
    }

    public String getZkUrl() {
        return zkUrl;
    }
    
    @Override
    public String getData(String key) throws Exception {
        if (StringUtils.isEmpty(key)) {
            throw new KDException(new ErrorCode(String.valueOf(626), "key\u4e0d\u5141\u8bb8\u4e3a\u7a7a."),
                    new Object[0]);
        }
        // Curator throws if the node does not exist; an existing node with null data yields "".
        byte[] bytes = zkClient.getData().forPath(key);
        if (bytes != null){
            return new String(bytes, StandardCharsets.UTF_8);
        }
        return "";
    }

    @Override
    public void setData(String key, String value) throws Exception {
        if (StringUtils.isEmpty(key)) {
            throw new KDException(new ErrorCode(String.valueOf(626), "key\u4e0d\u5141\u8bb8\u4e3a\u7a7a."),
                    new Object[0]);
        }
        byte[] bytes = value == null ? EMPTY_BYTES : value.getBytes(StandardCharsets.UTF_8);
        // A missing node is created as persistent, so it outlives this client's session, with any
        // missing parents created as container nodes; an existing node is overwritten.
        if(zkClient.checkExists().forPath(key) == null){
            zkClient.create().creatingParentContainersIfNeeded().withMode(CreateMode.PERSISTENT).forPath(key, bytes);
        }else {
            zkClient.setData().forPath(key, bytes);
        }
    }

    @Override
    public void delete(String key) throws Exception {
        // Deleting a missing node does nothing; otherwise the whole subtree under the key is
        // removed.
        if(zkClient.checkExists().forPath(key) != null){
            zkClient.delete().deletingChildrenIfNeeded().forPath(key);
        }
    }

    @Override
    public boolean checkExists(String key) throws Exception {
        if (StringUtils.isEmpty(key)) {
            throw new KDException(new ErrorCode(String.valueOf(626), "key\u4e0d\u5141\u8bb8\u4e3a\u7a7a."),
                    new Object[0]);
        }
        return zkClient.checkExists().forPath(key) != null;
    }

    @Override
    public String getDataOrDefault(String key) throws Exception {
        return getDataOrDefault(key, "");
    }

    @Override
    public String getDataOrDefault(String key, String defaultValue) throws Exception {
        if (StringUtils.isEmpty(key)) {
            throw new KDException(new ErrorCode(String.valueOf(626), "key\u4e0d\u5141\u8bb8\u4e3a\u7a7a."),
                    new Object[0]);
        }
        // A missing node, or an existing one with null data, both return defaultValue.
        if (zkClient.checkExists().forPath(key) != null) {
            byte[] bytes = zkClient.getData().forPath(key);
            if (bytes != null) {
                return new String(bytes, StandardCharsets.UTF_8);
            }
        }
        return defaultValue;
    }
}
