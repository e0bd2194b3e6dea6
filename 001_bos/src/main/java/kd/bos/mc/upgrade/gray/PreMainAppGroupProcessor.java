/*
 * Keeps the single-version main app group rows of one environment in the mc_premainappgroup entity
 * and publishes them under the common property path plus "preMainAppGroup". The add and remove
 * methods only change rows through the nested DAO. deployPreMainAppGroup must follow them to
 * rebuild the value from all of the environment's rows and write it. The published value lists
 * groups as "group=app1#app2", separated by commas.
 */
package kd.bos.mc.upgrade.gray;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 单版本主体服务组处理
 */
public class PreMainAppGroupProcessor {

    private final static Logger logger = LoggerBuilder.gotLogger(PreMainAppGroupProcessor.class);
    public final static String KEY_PRE_MAIN_APP_GROUP = "preMainAppGroup";
    public final static String SEPARATOR_APP = "#";
    public final static String SEPARATOR_APP_GROUP = ",";

    private long envId;
    // 主体版本信息处理类
    private PreMainAppGroupDAO preMainAppGroupDAO;
    private DefaultZookeeperSender zookeeperSender;

    public PreMainAppGroupProcessor(DefaultZookeeperSender zookeeperSender) {
        this.envId = zookeeperSender.getEnvId();
        this.preMainAppGroupDAO = new PreMainAppGroupDAO(this.envId);
        this.zookeeperSender = zookeeperSender;
    }

    /**
     * 从数据库中获取单版本主体服务
     *
     * @return 单版本主体服务
     */
    public String getPreMainAppGroupFromDB() {
        return preMainAppGroupDAO.getPreMainAppGroup();
    }

    /**
     * 新增单版本主体服务节点的服务
     * @param appGroup 版本号
     * @param appIds 服务进程
     */
    public void add(String appGroup, List<String> appIds) {
        preMainAppGroupDAO.insert(appGroup, appIds);
    }

    /**
     * Inserts a single row for this group and app.
     */
    public void add(String appGroup, String appId) {
        preMainAppGroupDAO.insert(appGroup, appId);
    }

    /**
     * Deletes the environment's rows whose appid is in the list, whatever their group.
     */
    public void remove(List<String> appIds) {
        preMainAppGroupDAO.delete(appIds);
    }

    /**
     * Deletes only the rows matching both the group and the app id.
     */
    public void remove(String appGroup, String appId) {
        preMainAppGroupDAO.delete(appGroup, appId);
    }

    /**
     * 单版本服务信息发送至zookeeper
     */
    public void deployPreMainAppGroup() {
        // Read outside the try, so a query failure propagates, while a write failure is only
        // logged with its stack trace text.
        String preMainAppGroup = getPreMainAppGroupFromDB();
        // 发送并更新zookeeper节点
        String key = this.zookeeperSender.getCommonPropPath() + KEY_PRE_MAIN_APP_GROUP;
        try {
            zookeeperSender.setData(key, preMainAppGroup);
        } catch (Exception e) {
            logger.error("send preMainAppGroup error {}", ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Every query and delete is filtered by envId, so an instance only touches its own
     * environment's rows.
     */
    private static class PreMainAppGroupDAO {

        private final static String ENTITY_NAME = "mc_premainappgroup";
        private final static String ID = "id";
        private final static String ENV_ID = "envid";
        private final static String APP_GROUP = "appgroup";
        private final static String APP_ID = "appid";
        private final static String MODIFY_TIME = "modifytime";

        private long envId;

        PreMainAppGroupDAO(long envId) {
            this.envId = envId;
        }

        String getPreMainAppGroup() {
            // An empty list gives an empty string, which is then published as is.
            return String.join(SEPARATOR_APP_GROUP, listPreMainAppGroup());
        }

        /**
         * 查询单版本服务节点信息
         *
         * @return 节点信息列表
         */
        List<String> listPreMainAppGroup() {
            List<String> res = new LinkedList<>();
            String selectFields = APP_GROUP + "," + APP_ID;
            DynamicObjectCollection query = QueryServiceHelper.query(ENTITY_NAME, selectFields, new QFilter[]{
                    new QFilter(ENV_ID, "=", this.envId)
            });
            // A null result falls through to the empty list.
            if (query != null) {
                // Groups rows by appgroup into sorted sets. For example, rows (g1,b), (g1,a) and
                // (g2,c) give "g1=a#b" and "g2=c". Group order follows HashMap iteration.
                Map<String, TreeSet<String>> elements = new HashMap<>();
                for (DynamicObject object : query) {
                    String group = object.getString(APP_GROUP);
                    elements.putIfAbsent(group, new TreeSet<>());
                    TreeSet<String> appIdSet = elements.get(group);
                    appIdSet.add(object.getString(APP_ID));

                }
                return elements.entrySet()
                        .stream()
                        .map(e -> e.getKey() + "=" + String.join(SEPARATOR_APP, e.getValue()))
                        .collect(Collectors.toList());
            }
            return res;
        }

        /**
         * Duplicates are not checked, so adding an existing pair creates another row. The listing
         * hides it because the TreeSet removes duplicates.
         */
        void insert(String appGroup, String appId) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            object.set(ENV_ID, this.envId);
            object.set(APP_GROUP, appGroup);
            object.set(APP_ID, appId);
            object.set(MODIFY_TIME, new Date());
            SaveServiceHelper.save(new DynamicObject[]{object});
        }

        /**
         * Each row is stamped with its own current time, and all rows are saved in one call. An
         * empty list saves an empty array.
         */
        void insert(String appGroup, List<String> appIds) {
            List<DynamicObject> saveList = new ArrayList<>(appIds.size());
            for (String appId : appIds) {
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                object.set(ENV_ID, this.envId);
                object.set(APP_GROUP, appGroup);
                object.set(APP_ID, appId);
                object.set(MODIFY_TIME, new Date());
                saveList.add(object);
            }
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        }

        @SuppressWarnings("UnusedReturnValue")
        int delete(List<String> appIds) {
            return DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{
                    new QFilter(ENV_ID, "=", this.envId),
                    new QFilter(APP_ID, "in", appIds)
            });
        }

        @SuppressWarnings("UnusedReturnValue")
        int delete(String appGroup, String appId) {
            // Callers ignore this count as well.
            return DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{
                    new QFilter(ENV_ID, "=", this.envId),
                    new QFilter(APP_GROUP, "=", appGroup),
                    new QFilter(APP_ID, "=", appId)
            });
        }
    }

}
