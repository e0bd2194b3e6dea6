/*
 * Builds two comma-separated strings from the graying records loaded for one environment and
 * writes them as common properties through the ZooKeeper sender. One maps each app group to its
 * app ids, and the other maps each account id to its app groups. The constructor checks once
 * whether an all-app gray upgrade exists, and that flag picks the branch in both compose methods.
 * deployGrayingAppGroup loads the records before composing, so calling a compose method before it
 * returns an empty string.
 */
package kd.bos.mc.upgrade.gray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class GrayingAppGroupProcessor {

    private final static Logger logger = LoggerBuilder.gotLogger(GrayingAppGroupProcessor.class);

    public final static String KEY_GRAYING_APP_GROUP = "grayingAppGroup";
    public final static String KEY_GRAYING_GROUP_WITH_ACCOUNT = "grayingGroupWithAccount";

    public final static String SIGN_ALL_APP = "*";

    private long envId;
    private DefaultZookeeperSender zookeeperSender;
    private GrayVersionService grayVersionService;
    /**
     * Stays null until deployGrayingAppGroup loads it. The compose methods treat null or empty as
     * nothing graying and return an empty string.
     */
    private DynamicObject[] grayingData;
    // 全局灰度标识
    private boolean isAllAppGray;

    /**
     * The all-app flag is read here only, so a processor kept across a state change keeps the old
     * value.
     */
    public GrayingAppGroupProcessor(DefaultZookeeperSender zookeeperSender) {
        this.zookeeperSender = zookeeperSender;
        this.envId = zookeeperSender.getEnvId();
        this.grayVersionService = new GrayVersionService(this.envId);
        // 判断是否存在全局灰度升级
        this.isAllAppGray = GrayVersionService.existsAllAppGrayAppGroup(this.envId);
    }

    public void deployGrayingAppGroup() {
        try {
            // Both properties are composed from this one snapshot. Any exception from the load or
            // either write is logged and swallowed, so if the second write fails the first value
            // has already been written.
            this.grayingData = grayVersionService.loadRealGrayingData();
            this.zookeeperSender.setCommonPropData(KEY_GRAYING_APP_GROUP, composeGrayingAppGroup());
            this.zookeeperSender.setCommonPropData(KEY_GRAYING_GROUP_WITH_ACCOUNT, composeGrayingGroupWithAccount());
        } catch (Exception e) {
            logger.error("deployGrayingAppGroup error", e);
        }
    }

    public String composeGrayingAppGroup() {
        if (grayingData == null || grayingData.length == 0) {
            return StringUtils.getEmpty();
        }
        return isAllAppGray ? composeAllAppGrayingAppGroup() : composeNormalGrayingAppGroup();
    }

    public String composeGrayingGroupWithAccount() {
        if (grayingData == null || grayingData.length == 0) {
            return StringUtils.getEmpty();
        }
        return isAllAppGray ? composeAllAppGrayGrayingGroupWithAccount() : composeNormalGrayingGroupWithAccount();
    }

    /**
     * Reads only the first record and pairs its appgroup with each of its dcids. For example,
     * dcids "a1,a2" and appgroup "g2" give "a1=g2,a2=g2".
     */
    private String composeAllAppGrayGrayingGroupWithAccount() {
        String appGroup = grayingData[0].getString("appgroup");
        String accountIds = grayingData[0].getString("dcids");
        return Arrays.stream(accountIds.split(",")).map(accountId -> accountId + "=" + appGroup).collect(Collectors.joining(","));
    }

    /**
     * Inverts the records into account id mapped to a sorted, de-duplicated set of groups. For
     * example, (g1,"a1,a2") and (g2,"a1") give a1=g1#g2 and a2=g1. Entry order follows HashMap
     * iteration.
     */
    private String composeNormalGrayingGroupWithAccount() {
        Map<String, Set<String>> groupMap = new HashMap<>();
        for (DynamicObject grayingDatum : grayingData) {
            String accountIds = grayingDatum.getString("dcids");
            String appGroup = grayingDatum.getString("appgroup");
            for (String accountId : accountIds.split(",")) {
                groupMap.putIfAbsent(accountId, new TreeSet<>());
                Set<String> groupSet = groupMap.get(accountId);
                groupSet.add(appGroup);
            }
        }
        return groupMap.entrySet().stream().map(e -> e.getKey() + "=" + String.join("#", e.getValue())).collect(Collectors.joining(","));
    }

    /**
     * Marks every app under the first record's group, for example "g2=*".
     */
    private String composeAllAppGrayingAppGroup() {
        String appGroup = grayingData[0].getString("appgroup");
        return String.format("%s=%s", appGroup, SIGN_ALL_APP);
    }

    /**
     * Merges the app ids of records that share an appgroup. For example, (g1,"x,y") and (g1,"y,z")
     * give "g1=x#y#z".
     */
    private String composeNormalGrayingAppGroup() {
        Map<String, Set<String>> groupMap = new HashMap<>();
        for (DynamicObject grayingDatum : grayingData) {
            String appGroup = grayingDatum.getString("appgroup");
            String appIds = grayingDatum.getString("appids");
            groupMap.putIfAbsent(appGroup, new TreeSet<>());
            Set<String> appIdSet = groupMap.get(appGroup);
            appIdSet.addAll(Arrays.asList(appIds.split(",")));
        }
        return groupMap.entrySet().stream().map(e -> e.getKey() + "=" + String.join("#", e.getValue())).collect(Collectors.joining(","));
    }

}
