/*
 * Supports blue-green cluster switching by reading and writing cluster (mc_environment_entity),
 * tenant, data center and per-data-center database records through the platform query, load and
 * save helpers. The check methods list enabled data centers that lack an A or B metadata database.
 * Toggling is driven by execBGClusterToggle: it flips the background-task setting of both
 * clusters, moves tenants to the green cluster, swaps the A/B flags of paired metadata databases,
 * and finally swaps the cluster records' roles, all in one new transaction. The other helpers
 * resolve cluster ids between the blue and green sides and copy configuration rows from blue to
 * green.
 */
package kd.bos.mc.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class BGUtils {
    private static final Logger LOGGER = LoggerBuilder.gotLogger(BGUtils.class);

    public static final String DC_COPY_SUFFIX = "_copy";

    public static final String META_DB_ID = "sys.meta";

    private static final String META_DB_DEFAULT_NAME = "元数据库";
    public static final String META_A_SUFFIX = "a";
    public static final String META_B_SUFFIX = "b";
    public static final String SCHEDULE_PAUSED = "Schedule.trigger.paused";

    /**
     * Changes the passed object in place before saving it: id is set to 0, code and name get
     * "_copy" (code "dc1" becomes "dc1_copy"), and it is disabled and not default. Null input is
     * ignored.
     */
    public static void copyDataCenter(DataCenter dc){
        if(Objects.isNull(dc)){return;}
        LOGGER.info(String.format("复制数据中心...当前ID：%s", dc.getCenterId()));
        dc.setCenterId(0L);
        dc.setCode(dc.getCode()+DC_COPY_SUFFIX);
        dc.setDcName(dc.getDcName()+DC_COPY_SUFFIX);
        dc.setEnable(false);
        dc.setDefault(false);
        DataCenterService.saveDataCenter(dc,dc.getTenantId());

    }

    //按业务库及A/B元数据库分组获取数据库
    public static Map<String,List<DataBase>> getDataBaseList(DataCenter dc,String entityName){
        Map<String,List<DataBase>> res = new HashMap<>();
        res.put(entityName,new ArrayList<>());
        res.put(entityName+META_A_SUFFIX,new ArrayList<>());
        res.put(entityName+META_B_SUFFIX,new ArrayList<>());
        List<DataBase> dbList = dc.getDataBaseList();
        if(Objects.isNull(dbList)){
            return res;
        }
        for(DataBase db : dbList){
            if(db.isArchiveDb()){
                continue;
            }
            List<String> ids = db.getIds();
            // Only a database whose id list is exactly ["sys.meta"] counts as metadata; its
            // blue-green flag sends it to the "b" list, otherwise to "a". Any database with more
            // ids, even including sys.meta, goes to the business list.
            if(ids.size() == 1 && ids.contains(META_DB_ID)){
                //元数据
                boolean bg = db.isBlueGreen();
                if(bg){
                    res.get(entityName+META_B_SUFFIX).add(db);
                }else{
                    res.get(entityName+META_A_SUFFIX).add(db);
                }
            }else{
                res.get(entityName).add(db);
            }
        }
        return res;

    }

    /**
     * Any suffix other than "b" yields an A (non blue-green) metadata database.
     */
    public static DataBase getMetaDataBase(String metaSuffix){
        DataBase meta = new DataBase();
        meta.setIds(Collections.singletonList(META_DB_ID));
        meta.setDbName(META_DB_DEFAULT_NAME);
        meta.setReadOnly(false);
        meta.setBlueGreen(metaSuffix.equals("b"));
        if (Objects.isNull(meta.getSplitList())) {
            // An id of 0 means no sys.meta key record was found, and the split list is left unset.
            long metaSplit = getMetaSplit();
            if (metaSplit != 0) {
                meta.setSplitList(Collections.singletonList(metaSplit));
            }
        }
        return meta;
    }

    private static long getMetaSplit(){
        DynamicObject metaDbKey = QueryServiceHelper.queryOne("mc_dbkey_entity", "id",
            new QFilter[] {new QFilter("number", "=", META_DB_ID)});
        if(Objects.isNull(metaDbKey)){return 0;}
        return metaDbKey.getLong("id");
    }

    /**
     * Checks every enabled data center of the cluster without filtering on A or B.
     */
    public static String checkDcBGSettings(Long clusterId){
        return checkDcBGSettings(clusterId,new ArrayList<>(),"");
    }

    /**
     * @param clusterId 集群id
     * @param blueGreen 1：B  0：A
     * */
    public static String checkDcBGSettings(Long clusterId,List<Long> inDcIds,String blueGreen){
        StringBuilder msg = new StringBuilder();
        //获取集群对应的租户
        QFilter[] qFilters = new QFilter[]{new QFilter("cluster", "=", clusterId)};
        String selectProperties = "id";
        DynamicObjectCollection tenants = QueryServiceHelper.query("mc_tenants", selectProperties, qFilters);
        Object[] tenantIds = tenants.stream().map(t -> t.getLong("id")).toArray();
        if(tenantIds.length == 0){
            // Returned before querying data centers, since an "in" filter needs tenant ids.
            return "该集群暂无租户数据";
        }

        //获取租户及租户下的可用数据中心
        qFilters = new QFilter[]{new QFilter("tenantid", "in", tenantIds),new QFilter("enable","=","1")};
        if(!inDcIds.isEmpty()){
            //仅检查指定的数据中心
            qFilters = (QFilter[]) ArrayUtils.add(qFilters, new QFilter("id","in",inDcIds.toArray()));
        }
        selectProperties = "id,name";
        DynamicObjectCollection dcs = QueryServiceHelper.query("mc_datacenter_entity", selectProperties, qFilters);
        if(dcs.isEmpty()){
            return "该集群未启用数据中心";
        }

        Map<Long,String> idName = new HashMap<>();
        for(DynamicObject dc: dcs){
            idName.put(dc.getLong("id"),dc.getString("name"));
        }
        //获取已设定好的元数据库,对已设定元数据库的数据中心进行剔除
        Object[] dcIds = idName.keySet().toArray();
        List<QFilter> metaQFilters = new ArrayList<>();
        // Matches any dbid containing "sys.meta", so records holding several ids also count as
        // configured here.
        metaQFilters.add(new QFilter("dbid","like",String.format("%%%s%%",META_DB_ID)));
        metaQFilters.add(new QFilter("datacenterid","in",dcIds));
        if(StringUtils.isNotEmpty(blueGreen)){
            metaQFilters.add(new QFilter("bluegreen","=",blueGreen));
        }
        qFilters = metaQFilters.toArray(new QFilter[0]);
        selectProperties = "datacenterid";
        DynamicObjectCollection metaDBs = QueryServiceHelper.query("mc_datacenter_db_entity", selectProperties, qFilters);
        for(DynamicObject metaDB: metaDBs){
            idName.remove(metaDB.getLong("datacenterid"));
        }
        if(!idName.isEmpty()){
            String msgAB = "";
            //说明需要区分元数据库
            if(StringUtils.isNotEmpty(blueGreen)){
                msgAB = blueGreen.equals("1")? "B":"A";
            }
            msg.append(String.format("数据中心[%s]未配置%s元数据库;",String.join("，", idName.values()),msgAB));
        }
        return msg.toString();
    }

    public static String checkDcASettings(Long clusterId){
        return checkDcBGSettings(clusterId,new ArrayList<>(),"0");
    }
    public static String checkDcBSettings(Long clusterId){
        return checkDcBGSettings(clusterId,new ArrayList<>(),"1");
    }

    /**
     * False when no cluster record exists for the id.
     */
    public static boolean isCurrentGreen(Long clusterId){
        DynamicObject obj = QueryServiceHelper.queryOne("mc_environment_entity", "isgreencluster",
            new QFilter[]{new QFilter("id", "=", clusterId)});
        return Objects.nonNull(obj) && obj.getBoolean("isgreencluster");
    }

    public static boolean isBGDeploy(long clusterId){
        DynamicObject obj = QueryServiceHelper.queryOne("mc_environment_entity", "bgcluster",
            new QFilter[]{new QFilter("id", "=", clusterId)});
        return obj != null ? obj.getBoolean("bgcluster") : false;
    }

    /**
     * checkEnvBGSettings contributes an empty string, so the result is the data center check
     * alone.
     */
    public static String checkBGSettings(Long clusterId){
        return checkEnvBGSettings(clusterId) + checkDcBGSettings(clusterId);
    }

    public static String checkEnvBGSettings(Long clusterId){
        return "";
    }

    public static boolean isBGUpdating(Long clusterId){
        return UpgradeUtil.isUpdating(clusterId);
    }

    /**
     * Looks the cluster up by its number; 0 means an empty name or no match.
     */
    public static long getClusterId(String clusterName) {
        if (StringUtils.isEmpty(clusterName)) {
            return 0L;
        }
        DynamicObject res =
            QueryServiceHelper.queryOne("mc_environment_entity", "id", new QFilter[] {new QFilter("number", "=", clusterName)});
        if (Objects.isNull(res)) {
            return 0L;
        }
        return res.getLong("id");
    }

    public static long getClusterId(long tenantId) {
        DynamicObject tenant = QueryServiceHelper.queryOne("mc_tenants", "cluster",
            new QFilter[] {new QFilter("id", "=", tenantId) });
        if (Objects.isNull(tenant)) {
            return 0L;
        }
        return tenant.getLong("cluster");
    }

    /**
     * Despite the name, returns the bound green cluster id, and only for a cluster flagged
     * bgcluster; otherwise 0.
     */
    public static long isExistGreenCluster(Long clusterId){
        DynamicObject env = QueryServiceHelper.queryOne("mc_environment_entity", "greencluster",
            new QFilter[] {new QFilter("id", "=", clusterId),new QFilter("bgcluster", "=", Boolean.TRUE)});
        if(Objects.nonNull(env)){
            return (Long) env.get("greencluster");
        }
        return 0L;
    }

    public static long getBlueClusterId(Long clusterId) {
        return getBlueClusterId(clusterId,false);
    }

    /**
     * Finds the cluster whose greencluster field points at clusterId. With no such cluster,
     * returns clusterId itself when returnOriginId is true, else 0.
     */
    public static long getBlueClusterId(long clusterId, boolean returnOriginId) {
        DynamicObject envObj = QueryServiceHelper.queryOne("mc_environment_entity", "id",
            new QFilter[] {new QFilter("greencluster", "=", clusterId)});
        if(Objects.nonNull(envObj)){
            return envObj.getLong("id");
        }
        return returnOriginId ? clusterId : 0L;
    }

    /**
     * Binds the green cluster to the origin cluster only when no cluster already references it, so
     * a green cluster is not bound twice.
     */
    public static void bgClusterBind(DynamicObject greenCluster,long originClusterId){
        long greenClusterId = greenCluster.getLong("id");
        QFilter filter = new QFilter("greencluster", "=", greenClusterId);
        DynamicObject cluster = BusinessDataServiceHelper.loadSingleFromCache("mc_environment_entity", filter.toArray());
        if (cluster == null) {
            cluster = BusinessDataServiceHelper.loadSingleFromCache(originClusterId, "mc_environment_entity");
            cluster.set("greencluster", greenCluster);
            SaveServiceHelper.save(new DynamicObject[]{cluster});
        }
    }

    /**
     * Requires the cluster to be flagged bgcluster and to have a green cluster; both checks read
     * fields that execEnvToggle later clears, so this must run before it.
     */
    public static void execBGToggle(Long clusterId) throws Exception {
        if(!isBGDeploy(clusterId)){
            throw new Exception("该集群未开启蓝绿集群，无法进行切换操作");
        }
        long greenClusterId = isExistGreenCluster(clusterId);
        if(greenClusterId == 0){
            throw new Exception("绿集群ID不存在，无法进行切换操作");
        }

        //获取集群对应的租户
        QFilter[] qFilters = new QFilter[]{new QFilter("cluster", "=", clusterId)};
        String selectProperties = "id,cluster,name";
        DynamicObject[] tenants = BusinessDataServiceHelper.load("mc_tenants", selectProperties, qFilters);
        //切换租户信息
        execBGTenantToggle(greenClusterId, tenants);
        Object[] tenantIds = Arrays.stream(tenants).map(t -> t.getLong("id")).toArray();

        //获取租户及租户下的数据中心
        qFilters = new QFilter[]{new QFilter("tenantid", "in", tenantIds)};
        selectProperties = "id,name";
        DynamicObjectCollection dcs = QueryServiceHelper.query("mc_datacenter_entity", selectProperties, qFilters);
        Object[] dcIds = dcs.stream().map(t -> t.getLong("id")).toArray();

        qFilters = new QFilter[]{
            new QFilter("datacenterid","in",dcIds),
            new QFilter("dbid","like",String.format("%%%s%%",META_DB_ID))
        };
        selectProperties = "datacenterid,bluegreen";
        DynamicObject[] metaDBs = BusinessDataServiceHelper.load("mc_datacenter_db_entity", selectProperties, qFilters);
        //切换元数据库
        execBGMetaToggle(metaDBs);

    }

    private static void execBGTenantToggle(Long greenClusterId, DynamicObject[] tenants) {
        if(tenants.length == 0){return;}
        List<String> tenantNames = new ArrayList<>(tenants.length);

        for(DynamicObject tenant: tenants){
            tenant.set("cluster", greenClusterId);
            tenantNames.add(tenant.getString("name"));
        }
        SaveServiceHelper.save(tenants);
        LOGGER.info(String.format("已切换租户[%s]所属集群，切换后所属集群ID为[%s]",String.join("、",tenantNames),greenClusterId));
    }

    /**
     * Groups metadata records by data center and swaps the bluegreen flags of each pair, so A
     * becomes B and B becomes A. Example: center 5 with records false and true ends with true and
     * false. Groups of one or of three or more are left unchanged, but every seen center id still
     * appears in the log line.
     */
    private static void execBGMetaToggle(DynamicObject[] metaDBs) {
        if(metaDBs.length == 0){return;}
        //数据中心 - 元数据库map
        Map<Long,List<DynamicObject>> metaByDc = new HashMap<>();
        Set<String> dcIds = new HashSet<>(metaDBs.length);

        for(DynamicObject metaDB : metaDBs){
            long dcId = metaDB.getLong("datacenterid");
            if(Objects.isNull(metaByDc.get(dcId))){
                metaByDc.put(dcId,new ArrayList<>());
            }
            //存在两条则切换
            metaByDc.get(dcId).add(metaDB);
            dcIds.add(String.valueOf(dcId));
        }

        List<DynamicObject> res = new ArrayList<>();
        for(List<DynamicObject> metas : metaByDc.values()){
            //只处理存在2条的
            if(metas.size() != 2){continue;}
            boolean temp = metas.get(0).getBoolean("bluegreen");
            metas.get(0).set("bluegreen",metas.get(1).get("bluegreen"));
            metas.get(1).set("bluegreen",temp);
            res.addAll(metas);
        }
        SaveServiceHelper.save(res.toArray(new DynamicObject[0]));
        LOGGER.info(String.format("已切换数据中心[%s]元数据库",String.join("、",dcIds)));
    }

    /**
     * Order matters: backgroundTaskToggle and execBGToggle both look up the green cluster through
     * the bgcluster flag, which execEnvToggle clears, so the environment swap comes last. Any
     * exception marks the new transaction for rollback, is logged and rethrown; on success the
     * method returns false.
     */
    public static boolean execBGClusterToggle(Long clusterId)throws Exception{
        try (TXHandle tx = TX.requiresNew()) {
            try{
                LOGGER.info("设置参数为蓝集群后台事务为false， 绿集群后台事务为true");
                backgroundTaskToggle(clusterId, false);
                LOGGER.info("开始执行蓝绿集群切换");
                execBGToggle(clusterId);
                execEnvToggle(clusterId);
                LOGGER.info("蓝绿集群切换成功");
                return false;
            }catch (Exception e){
                tx.markRollback();
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                throw e;
            }
        }
    }

    /**
     * Swaps roles: the old blue record becomes green with no binding, and the old green record
     * becomes the blue-green cluster pointing back at the old blue one. Both records are written
     * in one update, which only happens when the green cluster exists.
     */
    private static void execEnvToggle(Long clusterId) {
        String selectProperties = "isgreencluster,greencluster,bgcluster";
        DynamicObject blueObj = BusinessDataServiceHelper.loadSingle("mc_environment_entity", selectProperties,
            new QFilter[]{new QFilter("id", "=", clusterId)});
        long greenClusterId = 0;
        if(Objects.nonNull(blueObj)){
            DynamicObject greenCluster = blueObj.getDynamicObject("greencluster");
            if(Objects.nonNull(greenCluster)) {
                greenClusterId = greenCluster.getLong("id");
            }
            blueObj.set("isgreencluster",Boolean.TRUE);
            blueObj.set("bgcluster",Boolean.FALSE);
            blueObj.set("greencluster",null);
        }
        if(greenClusterId != 0){
            DynamicObject greenObj = BusinessDataServiceHelper.loadSingle("mc_environment_entity", selectProperties,
                new QFilter[]{new QFilter("id", "=", greenClusterId)});
            if (Objects.nonNull(greenObj)) {
                greenObj.set("isgreencluster", Boolean.FALSE);
                greenObj.set("bgcluster", Boolean.TRUE);
                greenObj.set("greencluster", blueObj);
                SaveServiceHelper.update(new DynamicObject[] {blueObj, greenObj});
            }
        }
    }

    /**
     *  蓝绿集群 - 蓝绿集群绑定， 已被绑定的绿集群
     * */
    public static Set<Long> getChosenGreenClusterId(){
        HashSet<Long> greenIds = new HashSet<>() ;
        HashSet<Long> result = new HashSet<>();
        DynamicObjectCollection greenCol = QueryServiceHelper.query("mc_environment_entity", "id",
            new QFilter[] {new QFilter("isgreencluster", "=", Boolean.TRUE)});
        if(greenCol.isEmpty()){return result;}
        greenCol.forEach(obj -> greenIds.add(obj.getLong("id")));
        DynamicObjectCollection chosenIds = QueryServiceHelper.query("mc_environment_entity", "greencluster",
            new QFilter[] {new QFilter("greencluster", "in", greenIds)});
        if(chosenIds.isEmpty()){return result;}
        chosenIds.forEach(obj -> result.add(obj.getLong("greencluster")));
        return result;
    }

    /**
     * Replaces all configuration entry rows of the green cluster with clones of the blue cluster's
     * rows, so green rows absent on blue are dropped.
     */
    public static void syncBlueConfigs(Long blueClusterId,Long greenClusterId) {
        String selectProperties = "entryentity.confproperty,entryentity.value,entryentity.value_tag,entryentity.seq,entryentity.isdelete,entryentity.isencrypt";
        DynamicObject blueClusterInfo = BusinessDataServiceHelper.loadSingle("mc_environment_entity", selectProperties,
            new QFilter[]{new QFilter("id", "=", blueClusterId)});
        DynamicObject greenClusterInfo = BusinessDataServiceHelper.loadSingle("mc_environment_entity", selectProperties,
            new QFilter[]{new QFilter("id", "=", greenClusterId)});

        DynamicObjectCollection blueConfigs = blueClusterInfo.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection greenConfigs = greenClusterInfo.getDynamicObjectCollection("entryentity");

        greenConfigs.clear();
        for (DynamicObject blueConfig : blueConfigs) {
            DynamicObject newGreenConfigs = (DynamicObject) OrmUtils.clone(blueConfig, true, true);
            greenConfigs.add(newGreenConfigs);
        }
        SaveServiceHelper.save(new DynamicObject[]{greenClusterInfo});
    }

    public static boolean enableBGDeploy() {
        // True only when the system property is "true", ignoring case; an unset property gives
        // false.
        return Boolean.parseBoolean(System.getProperty("bgdeploy_enable"));
    }

    /**
     * Returns the green cluster id only for a blue-green cluster that is not itself green (blue 10
     * bound to green 20 gives 20); in every other case, including id 0 or no record, the input id
     * is returned.
     */
    public static long getClusterId4Update(long clusterId) {
        if (clusterId == 0L) {
            return clusterId;
        }
        DynamicObject env = QueryServiceHelper.queryOne("mc_environment_entity", "id,bgcluster,isgreencluster,greencluster",
            new QFilter[] {new QFilter("id", "=", clusterId)});
        if (Objects.isNull(env)) {
            return clusterId;
        }
        if (!env.getBoolean("bgcluster")) {
            return clusterId;
        }
        if (env.getBoolean("isgreencluster")) {
            return clusterId;
        }
        return env.getLong("greencluster");
    }

    /**
     * Sets the given cluster's background task to blueEnable and its green cluster's to the
     * opposite, so with false the blue side is off and the green side on.
     */
    private static void backgroundTaskToggle(Long clusterId, boolean blueEnable) {
        Tools.setBackgroundTask(clusterId, String.valueOf(blueEnable));
        long greenClusterId = isExistGreenCluster(clusterId);
        if (greenClusterId != 0) {
            Tools.setBackgroundTask(greenClusterId, String.valueOf(!blueEnable));
        }
    }

}
