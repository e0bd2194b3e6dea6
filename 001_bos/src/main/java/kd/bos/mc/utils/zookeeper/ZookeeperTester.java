/*
 * Checks that ZooKeeper can be reached and written to. The check runs on a pool thread that takes
 * a distributed lock on the URL, creates an ephemeral node under the root and deletes it. The
 * caller waits on a latch for up to 10 seconds. The shared AtomicBoolean passes the result back;
 * it starts as false, so a timeout reports failure. The second constructor builds the URL from
 * addresses, root and optional credentials.
 */
package kd.bos.mc.utils.zookeeper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.utils.ComponentTester;
import kd.bos.threads.ThreadPools;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;

/**
 * Zookeeper连接测试接口实现
 */
public class ZookeeperTester implements ComponentTester {

    private final static Logger logger = LoggerBuilder.getLogger(ZookeeperTester.class);

    private final String url;
    private final String rootPath;
    private final CuratorFramework zkClient;

    public ZookeeperTester(String url) {
        this.url = url;
        // The root path is parsed from the URL itself, so the test node is placed under whatever
        // root the URL names.
        rootPath = ZooKeeperFactory.parseRootPath(url);
        zkClient = ZooKeeperFactory.getZKClient(url);
    }
    
    public ZookeeperTester(String addrs, String rootPath, String userName, String psd) {
    	if(addrs.endsWith("/")){
    		addrs = addrs.substring(0, addrs.indexOf("/"));
        }

        // An empty root falls back to "/", which gives the test node path "/zkConnectTest".
        if (StringUtils.isEmpty(rootPath)) {
            rootPath = "/";
        }
        this.url = this.toUrl(addrs, rootPath, userName, psd);
        this.rootPath = rootPath;
        zkClient = ZooKeeperFactory.getZKClient(url);
	}

    @Override
    public boolean test() {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean isConnect = new AtomicBoolean(false);
        // The runner counts down the latch when it finishes; if it is slower than 10 seconds, test
        // returns the current flag, which is still false.
        ThreadPools.executeOnce("zkConnectTest", new ZookeeperTestRunner(isConnect, latch));
        try {
            latch.await(10000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            logger.error("zookeeper wait timeout {}", e.getMessage());
        }
        return isConnect.get();
    }
    
    private String toUrl(String addrs, String rootPath, String userName, String pass) {
        String url;
        // Credentials are added only when both are non-empty. Addresses "h:2181" with root "/zk"
        // and no user give "h:2181/zk"; with a user, "?user=...&password=..." is appended after
        // the decoded password.
        if (StringUtils.isAnyEmpty(userName, pass)) {
            url = addrs + rootPath;
        } else {
            String password = Encrypters.decode(pass);
            url = addrs + rootPath + "?user=" + userName + "&password=" + password;
        }
        return url;
    }

    private class ZookeeperTestRunner implements Runnable {
        private final static long TIME_OUT = 10000L;

        private final CountDownLatch latch;
        private final AtomicBoolean isConnect;

        private ZookeeperTestRunner(AtomicBoolean isConnect, CountDownLatch latch) {
            this.latch = latch;
            this.isConnect = isConnect;
        }

        @Override
        public void run() {
            try {
                doTest();
                // Success means doTest returned without throwing; any exception is logged and
                // reported as false.
                isConnect.set(true);
            } catch (Exception e) {
                logger.error("doTest error ", e);
                isConnect.set(false);
            }
            // Counted down after either outcome so the waiting test call wakes at once instead of
            // waiting out its timeout.
            latch.countDown();
        }

        public void doTest() throws Exception {
            // The DLock on the URL keeps concurrent tests on the same cluster from colliding on
            // the shared test node; try-with-resources closes it.
            try (DLock lock = DLock.create(url).fastMode()) {
                if (lock.tryLock(TIME_OUT)) {
                    String p = rootPath + "zkConnectTest";
                    Stat exists = zkClient.checkExists().forPath(p);
                    if(exists == null){
                        // Ephemeral, so a node left behind by a failed delete goes away when the
                        // session ends.
                        zkClient.create().creatingParentContainersIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(p);
                    }
                    // 删除测试节点
                    zkClient.delete().forPath(p);
                }
            }
        }
    }
}
