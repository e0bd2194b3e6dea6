/*
 * Cross-process marker built on a Curator InterProcessMutex at the path that each subclass
 * supplies. acquire tries the lock almost without waiting and, on success, records the first child
 * of the lock path after sorting by sequence number. holdsLock then requires both thread ownership
 * and that the same child is still first, so a lock node removed by forceRelease shows as no
 * longer held. All markers share the singleton self sender's client.
 */
package kd.bos.mc.utils.zookeeper;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.Marker;

import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.slf4j.Logger;

public abstract class EphemeralMarker implements Marker {

    private static final String LOCK_NAME = "lock-";

    private static final Logger logger = LoggerBuilder.getLogger(EphemeralMarker.class);

    /**
     * A single static client, shared by every marker in the process.
     */
    protected final static BaseZookeeperSender sender = SelfZookeeperSender.getInstance();

    protected final String envNum;

    private final InterProcessMutex mutex;

    private String sortedSeq;

    protected EphemeralMarker(String envNum) {
        this.envNum = envNum;
        // Calls the subclass's getPath while this constructor is still running.
        this.mutex = new InterProcessMutex(sender.getClient(), getPath());
    }

    /**
     * 尝试加锁
     * @return 是否加锁成功
     * @throws Exception zk异常
     */
    @Override
    public boolean acquire() throws Exception{
        // Waits only 1 ms, so a lock held elsewhere returns false at once.
        boolean acquire = this.mutex.acquire(1, TimeUnit.MILLISECONDS);
        if(acquire){
            // Saves the lowest-sequence child, which is the node of the current holder.
            this.sortedSeq = this.getSortedSeq().get(0);
        }
        return acquire;
    }

    /**
     * 持有锁 - 当前线程acquire没释放锁时, 占有 0
     * @return 是否占有锁
     */
    @Override
    public boolean holdsLock(){
        try {
            // Any ZooKeeper error, or an empty child list, lands in the catch and reports false.
            return this.mutex.isOwnedByCurrentThread()
                    && this.getSortedSeq().get(0).equals(this.sortedSeq);
        }catch (Exception ignored){}
        return false;
    }

    /**
     * 尝试释放锁
     */
    @Override
    public void release(){
        try {
            this.mutex.release();
        } catch (Exception e) {
            logger.error("release marker error. path={}", getPath(), e);
        }
    }

    /**
     * 强制释放, 删除锁节点
     */
    @Override
    public void forceRelease(){
        try {
            // guaranteed makes Curator keep retrying the delete in the background; failures are
            // only logged.
            sender.getClient().delete().guaranteed().deletingChildrenIfNeeded().forPath(getPath());
        } catch (Exception e) {
            logger.error("force release marker error. path={}", getPath(), e);
        }
    }

    public abstract String getPath();

    private List<String> getSortedSeq() throws Exception {
        List<String> children = sender.getClient().getChildren().forPath(getPath());
        return children.stream().sorted(Comparator.comparing(EphemeralMarker::standardFixForSorting))
                .collect(Collectors.toList());
    }

    /**
     * 获取排序需要的节点名
     */
    public static String standardFixForSorting(String str){
        // The sort key is everything after the last "lock-": "_c_x-lock-0000000007" becomes
        // "0000000007". A name without "lock-" is returned unchanged.
        int index = str.lastIndexOf(LOCK_NAME);
        if (index >= 0) {
            return (index += LOCK_NAME.length()) <= str.length() ? str.substring(index) : "";
        }
        return str;
    }
}
