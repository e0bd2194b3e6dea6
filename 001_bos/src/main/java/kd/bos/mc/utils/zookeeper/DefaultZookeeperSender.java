/*
 * Sender bound to one environment, built fresh for each use. Both constructors resolve the
 * ZooKeeper address, root path and environment number, and probe the cluster before creating a
 * client. They then call paramsCheck, which checks the fields again and runs a full
 * ZookeeperTester round trip. A constructed instance therefore exists only if ZooKeeper accepted a
 * test write; otherwise construction throws KDException. getChildren walks a subtree depth-first
 * and returns only the leaf nodes with their data.
 */
package kd.bos.mc.utils.zookeeper;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.constant.ErrorCodeConst;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Pair;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.Tools;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 辅助zookeeper发送类，非单例模式
 */
public class DefaultZookeeperSender extends BaseZookeeperSender {

    private final static Logger logger = LoggerBuilder.getLogger(DefaultZookeeperSender.class);

    private final long envId;

    public DefaultZookeeperSender(long envId) {
        this.envId = envId;
        //对配置项进行检查
        this.zkUrl = EnvironmentService.getZKUrl(this.envId);

        // The address is probed before ZooKeeperFactory is asked for a client, so an unreachable
        // URL fails with the ZK_ERROR code.
        if (!Tools.checkZKCluster(zkUrl)) {
            logger.error("initialize error, can not connect to zookeeper, url:{} ", zkUrl);
            throw new KDException(new ErrorCode(String.valueOf(ErrorCodeConst.ZK_ERROR),
                    "initialize zkClient error, can not connect to zookeeper."), new Object[0]);
        }

        // The root is normalised to end in "/" because getEnvSendPath appends envNum directly to
        // it.
        this.zkRootPath = appendSuffix(EnvironmentService.getZKRootPath(this.envId), "/");
        this.zkClient = ZooKeeperFactory.getZKClient(zkUrl);
        this.envNum = EnvironmentService.getEnvNumber(this.envId);
        // Must run last, since it reads zkUrl, zkRootPath and envNum, all of which have to be set
        // by now.
        paramsCheck();
    }

    /**
     * @param envNum     环境号
     * @param zkUrl      zookeeper地址
     * @param zkRootPath zookeeper根路径
     */
    public DefaultZookeeperSender(String envNum, String zkUrl, String zkRootPath) {
        this.envNum = envNum;
        Long environmentId = EnvironmentService.getEnvironmentId(envNum);
        // envNum must map to a registered environment id, otherwise error 629 is raised before any
        // ZooKeeper work.
        if (environmentId == null) {
            throw new KDException(new ErrorCode(String.valueOf(629), "don't exists envNum: " + envNum), new Object[0]);
        }
        this.envId = environmentId;

        this.zkUrl = zkUrl;
        if (!Tools.checkZKCluster(zkUrl)) {
            logger.error("initialize error, can not connect to zookeeper, url:{} ", zkUrl);
            throw new KDException(new ErrorCode(String.valueOf(ErrorCodeConst.ZK_ERROR),
                    "initialize zkClient error, can not connect to zookeeper."), new Object[0]);
        }

        this.zkClient = ZooKeeperFactory.getZKClient(zkUrl);
        this.zkRootPath = appendSuffix(zkRootPath, "/");

        paramsCheck();
    }

    /**
     * 获取该节点下所有的孩子节点
     *
     * @param path 节点路径
     * @return 返回所有的 pair，pair为 (pairPath, pairData)
     */
    @Override
    public List<Pair<String,String>> getChildren(String path) throws Exception {
        if (StringUtils.isEmpty(path)) {
            throw new KDException(new ErrorCode(String.valueOf(626), "key\u4e0d\u5141\u8bb8\u4e3a\u7a7a."),
                    new Object[0]);
        }

        // A single trailing slash is dropped so child paths join cleanly: "/a/b/" becomes "/a/b",
        // and a child c is then read at "/a/b/c".
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        List<Pair<String,String>> result = new LinkedList<>();
        List<String> children = zkClient.getChildren().forPath(path);
        // 最叶子节点，返回当前节点
        if (children == null || children.isEmpty()) {
            String strBytes = StringUtils.getEmpty();
            byte[] bytes = zkClient.getData().forPath(path);
            if (bytes != null){
                strBytes = new String(bytes, StandardCharsets.UTF_8);
            }
            result.add(new Pair<>(path, strBytes));
        } else {
            for (String child : children) {
                // Recursion depth equals the subtree depth; results keep ZooKeeper's child order
                // within each level.
                List<Pair<String,String>> tmp = getChildren(path + "/" + child);
                result.addAll(tmp);
            }
        }
        return result;
    }

    public long getEnvId() {
        return envId;
    }

    private void paramsCheck() {
        // Empty fields give 601 first, then a failed cluster probe, then a failed write test, each
        // with its own message.
        if (StringUtils.isEmpty(zkUrl) || zkRootPath == null || StringUtils.isEmpty(envNum)) {
            throw new KDException(new ErrorCode(String.valueOf(601), "配置ZK地址、配置ZK根路径和环境编码不允许为空"),
                    new Object[0]);
        } else if (!Tools.checkZKCluster(zkUrl)){
            throw new KDException(new ErrorCode(String.valueOf(601), "配置ZK地址格式错误(ip:port)或集群不可用"),
                    new Object[0]);
        } else if (!isAvailable()) {
            throw new KDException(new ErrorCode(String.valueOf(601), "zookeeper服务不可用"), new Object[0]);
        }
    }

    @Override
    public boolean isAvailable() {
        // A new tester is built for each call, and the call can block for up to 10 seconds.
        ZookeeperTester zookeeperTester = new ZookeeperTester(zkUrl);
        return zookeeperTester.test();
    }
}
