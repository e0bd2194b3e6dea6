/*
 * Stores and publishes the main app group of each app in one environment. The save methods split
 * comma-separated app ids and pass them to MainAppGroupService with one group. getMainAppGroup
 * reads the environment's rows back as "appId=appGroup" pairs, and deployMainAppGroup writes that
 * string under the common property path plus "mainAppGroup". Saving does not publish, so deploy
 * must follow a save for the published value to change.
 */
package kd.bos.mc.upgrade.gray;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class MainAppGroupUtil {

    private static final Logger logger = LoggerBuilder.gotLogger(MainAppGroupUtil.class);

    private long envId;
    private DefaultZookeeperSender zookeeperSender;

    public MainAppGroupUtil(long envId) {
        this.envId = envId;
        this.zookeeperSender = new DefaultZookeeperSender(envId);
    }

    public MainAppGroupUtil(DefaultZookeeperSender zookeeperSender) {
        this.zookeeperSender = zookeeperSender;
        this.envId = zookeeperSender.getEnvId();
    }

    public void deployMainAppGroup() {
        String key = this.zookeeperSender.getCommonPropPath() + "mainAppGroup";
        // This is computed outside the try, so a query failure reaches the caller, while a write
        // failure is only logged.
        String value = getMainAppGroup();
        try {
            this.zookeeperSender.setData(key, value);
        } catch (Exception e) {
            logger.error("deployMainAppGroup error ", e);
        }
    }

    public String getMainAppGroup() {
        DynamicObjectCollection mainAppGroup = MainAppGroupService.queryMainAppGroup(this.envId);
        if (mainAppGroup.isEmpty()) {
            return StringUtils.getEmpty();
        }
        return composeMainAppGroup(mainAppGroup);
    }

    /**
     * Emits one pair per row, with no grouping or sorting. For example, rows (x,g1) and (y,g2)
     * give "x=g1,y=g2".
     */
    private String composeMainAppGroup(DynamicObjectCollection mainAppGroup) {
        return mainAppGroup
                .stream()
                .map(o ->
                        o.getString(MainAppGroupEntity.APP_ID) + "=" + o.getString(MainAppGroupEntity.APP_GROUP))
                .collect(Collectors.joining(","));
    }

    public void saveMainAppGroup(String appIds, String appGroup) {
        String[] appIdArr = appIds.split(",");
        MainAppGroupService.save(this.envId, appIdArr, appGroup);
    }

    /**
     * Flattens every comma-separated entry into one array and makes a single save call. For
     * example, ["a,b","c"] becomes [a,b,c].
     */
    public void saveMainAppGroupBatch(List<String> appIdsList, String appGroup) {
        List<String> appIdList = new LinkedList<>();
        for (String appIds : appIdsList) {
            appIdList.addAll(Arrays.asList(appIds.split(",")));
        }
        MainAppGroupService.save(this.envId, appIdList.toArray(new String[0]), appGroup);
    }

}
