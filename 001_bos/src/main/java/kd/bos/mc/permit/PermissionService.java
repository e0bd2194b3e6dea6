/*
 * Keeps each user's grants in two entities: mc_permit rows tie a user to cluster ids (entity
 * mc_environment_entity) or tenant ids (entity mc_tenants), and mc_permitdetail rows tie a user to
 * operation codes under the same two entity names. save runs savePerm and then savePermDetail in
 * one new transaction. Each of the two compares the stored rows with the requested lists, deletes
 * rows that are no longer asked for, inserts the missing ones and then drops that user's cached
 * entry. The read methods either query the database directly or go through PermCacheMrg,
 * rebuilding a cache entry from the database on a miss. The clean methods delete grants when
 * clusters or tenants go away.
 */
package kd.bos.mc.permit;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.User;
import kd.bos.mc.permit.cache.PermCacheMrg;
import kd.bos.mc.permit.entity.PermitDetailEntity;
import kd.bos.mc.permit.entity.PermitEntity;
import kd.bos.mc.permit.type.PermType;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;

/**
 * 用户权限服务类
 */
public final class PermissionService {

    private static final Logger LOGGER= LoggerBuilder.gotLogger(PermissionService.class);

    /**
     * 保存用户权限
     * @param clusterIds 集群id集合
     * @param tenantIds 租户id集合
     * @param clusterOp 集群管理操作id集合
     * @param tenantOp 租户管理操作id集合
     */
    public static void save(long userId, List<Long> clusterIds, List<Long> tenantIds,
                            List<String> clusterOp, List<String> tenantOp){
        // The grant runs in a transaction of its own. The handle is closed by try-with-resources,
        // so the transaction ends even when the exception is rethrown.
        try(TXHandle handle= TX.requiresNew()){
            User user = UserUtils.getUser(userId);
            // The log text is built before any saving, so it shows the lists as they were passed
            // in. getUpdatePerm and savePermDetail later remove entries from those same lists with
            // removeAll.
            String format = String.format("授权用户：[用户名：%s，姓名：%s]，授权集群：%s，授权租户：%s，授权集群操作：%s， 授权租户操作：%s",
                    user.getName(),user.getTrueName(),EnvironmentService._getClusterName(clusterIds),
                    TenantService._getTenantName(tenantIds),PermType.getDescFromCode(clusterOp),PermType.getDescFromCode(tenantOp));
            try{
                //保存权限
                savePerm(userId,clusterIds,tenantIds);
                //保存权限明细
                savePermDetail(userId,clusterOp,tenantOp);
                Tools.addLog("mc_assign_permit","保存",format);
            }catch (Exception e){
                LOGGER.error("保存用户权限异常，授权信息：{}",format, e);
                Tools.addLog("mc_assign_permit","保存",String.format("授权信息保存异常，异常信息：%s",ExceptionUtils.getExceptionStackTraceMessage(e)));
                // Marking rollback undoes the deletes and the inserts of both steps together.
                // Rethrowing lets the caller see the failure after it has been logged.
                handle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 将用户的权限对象转为保存动态对象
     *
     * @param userId 用户id
     * @param entityName 实体名
     */
    private static List<DynamicObject> toPermSaveObject(long userId,String entityName,
                                                        List<Long> ids){
        // Builds one new, unsaved mc_permit object per id, all for the same user and entity name.
        // An empty id list gives an empty result.
        List<DynamicObject> res=new ArrayList<>(ids.size());
        for (Long id : ids) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("mc_permit");
            object.set("userid",userId);
            object.set("entity",entityName);
            object.set("entityid",id);
            res.add(object);
        }
        return res;
    }

    /**
     * 保存集群和租户的权限数据
     * @param clusterIds 集群id
     * @param tenantIds 租户id
     */
    private static void savePerm(long userId, List<Long> clusterIds, List<Long> tenantIds){
        // Loads every stored permit row of the user, of both entity kinds, because the diff in
        // getUpdatePerm needs the id, entity and entityid of each row.
        DynamicObject[] load = BusinessDataServiceHelper.load("mc_permit",
                EntityUtils.getAllFieldStr(PermitEntity.class),
                new QFilter[]{new QFilter("userid", "=", userId)});
        List<DynamicObject> saveData=new ArrayList<>();
        // With no stored rows there is nothing to compare against, so every requested cluster and
        // tenant id becomes a new row.
        if(ArrayUtils.isEmpty(load)){
            saveData.addAll(toPermSaveObject(userId,"mc_environment_entity",clusterIds));
            saveData.addAll(toPermSaveObject(userId,"mc_tenants",tenantIds));
        }else{
            //删除不存在的权限，返回要更新的权限
            List<DynamicObject> updatePerm = getUpdatePerm(userId,load,clusterIds,tenantIds);
            saveData.addAll(updatePerm);
        }
        if(!saveData.isEmpty()){
            SaveServiceHelper.save(saveData.toArray(new DynamicObject[0]));
        }
        //保存成功后刷新缓存
        PermCacheMrg.clearPerm(userId);
    }

    /**
     * 返回用户要更新的权限
     * @param userId 用户id
     * @param originData 用户原来的权限
     * @param clusterIds 现在的集群id
     * @param tenantIds 现在的租户id
     */
    private static List<DynamicObject> getUpdatePerm(long userId,DynamicObject[] originData,List<Long> clusterIds,List<Long> tenantIds){
        List<Long> cIds=new ArrayList<>();
        List<Long> tIds=new ArrayList<>();
        // A stored row is kept when its entityid appears in either requested list, whatever its
        // entity. Only rows whose id is in neither list are deleted.
        List<Long> deleteIds = Arrays.stream(originData).filter(o -> !clusterIds.contains(o.getLong("entityid")))
                .filter(o -> !tenantIds.contains(o.getLong("entityid")))
                .map(o -> o.getLong("id"))
                .collect(Collectors.toList());
        //删除数据库中有，但界面不存在的id
        if(!deleteIds.isEmpty()){
            DeleteServiceHelper.delete("mc_permit",new QFilter[]{new QFilter("id","in", deleteIds)});
        }
        // cIds and tIds are collected from all the original rows, including those just deleted, so
        // an id deleted here is never re-added.
        for (DynamicObject object : originData) {
            String entity = object.getString("entity");
            if("mc_environment_entity".equals(entity)){
                cIds.add(object.getLong("entityid"));
            }else if("mc_tenants".equals(entity)){
                tIds.add(object.getLong("entityid"));
            }
        }

        //获取集群要更新的权限
        clusterIds.removeAll(cIds);
        List<DynamicObject> saveData= new ArrayList<>(toPermSaveObject(userId,"mc_environment_entity", clusterIds));
        //获取租户要更新的权限
        tenantIds.removeAll(tIds);
        saveData.addAll(toPermSaveObject(userId,"mc_tenants",tenantIds));
        return saveData;
    }

    /**
     * 将用户的权限明细对象转为保存动态对象
     * @param ops 操作数据
     */
    private static List<DynamicObject> toPermDetailSaveObject(long userId,String entityName,
                                                              List<String> ops){
        // Mirrors toPermSaveObject for mc_permitdetail: one unsaved object per operation code,
        // with the code kept in operationtype.
        List<DynamicObject> res=new ArrayList<>(ops.size());
        for (String op : ops) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("mc_permitdetail");
            object.set("userid",userId);
            object.set("entity",entityName);
            object.set("operationtype",op);
            res.add(object);
        }
        return res;
    }

    /**
     * 保存权限明细
     */
    private static void savePermDetail(long userId,List<String> clusterOps, List<String> tenantOps){
        DynamicObject[] load = BusinessDataServiceHelper.load("mc_permitdetail", EntityUtils.getAllFieldStr(PermitDetailEntity.class), new QFilter[]{new QFilter("userid", "=", userId)});
        List<DynamicObject> saveData = new ArrayList<>();
        if(ArrayUtils.isEmpty(load)){
            saveData.addAll(toPermDetailSaveObject(userId, "mc_environment_entity", clusterOps));
            saveData.addAll(toPermDetailSaveObject(userId,"mc_tenants",tenantOps));
        }else{
            List<String> cOps = new ArrayList<>();
            List<String> tOps = new ArrayList<>();
            // This uses the same rule as getUpdatePerm, with operation codes in place of ids. A
            // stored code survives if it is in either requested list, and every other stored code
            // is deleted.
            List<Long> deleteIds = Arrays.stream(load).filter(o -> !clusterOps.contains(o.getString("operationtype")))
                    .filter(o -> !tenantOps.contains(o.getString("operationtype")))
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList());
            //删除数据库中有，但界面不存在的id
            if(!deleteIds.isEmpty()){
                DeleteServiceHelper.delete("mc_permitdetail",new QFilter[]{new QFilter("id","in", deleteIds)});
            }
            for (DynamicObject object : load) {
                String entity = object.getString("entity");
                if("mc_environment_entity".equals(entity)){
                    cOps.add(object.getString("operationtype"));
                }else if("mc_tenants".equals(entity)){
                    tOps.add(object.getString("operationtype"));
                }
            }
            // Only codes not already stored under the matching entity are inserted. Like
            // getUpdatePerm, this removes entries from the caller's lists.
            clusterOps.removeAll(cOps);
            saveData.addAll(toPermDetailSaveObject(userId,"mc_environment_entity", clusterOps));
            tenantOps.removeAll(tOps);
            saveData.addAll(toPermDetailSaveObject(userId,"mc_tenants",tenantOps));
        }
        if(!saveData.isEmpty()){
            SaveServiceHelper.save(saveData.toArray(new DynamicObject[0]));
        }
        //保存成功后，刷新明细权限
        PermCacheMrg.clearPermDetail(userId);
    }

    /**
     * 加载集群权限
     * @return 已授权的集群id集合
     */
    public static List<Long> loadCusterPerm(long userId){
        List<Long> res=new ArrayList<>(0);
        // Queries the database directly, bypassing the cache. The result is empty when the user
        // has no cluster rows.
        DynamicObjectCollection query = QueryServiceHelper.query("mc_permit", "entityid", new QFilter[]{
                new QFilter("userid", "=", userId)
                        .and(new QFilter("entity", "=", "mc_environment_entity"))
        });
        if(CollectionUtils.isNotEmpty(query)){
            return query.stream().map(o->o.getLong("entityid")).collect(Collectors.toList());
        }
        return res;
    }

    /**
     * 加载租户权限
     * @return 已授权的租户id结集合
     */
    public static List<Long> loadTenantPerm(long userId){
        List<Long> res=new ArrayList<>(0);
        // Same as loadCusterPerm but filtered on the tenant entity name.
        DynamicObjectCollection query = QueryServiceHelper.query("mc_permit", "entityid", new QFilter[]{
                new QFilter("userid", "=", userId)
                        .and(new QFilter("entity", "=", "mc_tenants"))
        });
        if(CollectionUtils.isNotEmpty(query)){
            return query.stream().map(o->o.getLong("entityid")).collect(Collectors.toList());
        }
        return res;
    }

    /**
     * 加载权限明细
     * @return 权限明细集合
     */
    public static List<String> loadPermDetail(long userId){
        List<String> res=new ArrayList<>(0);
        // Returns operation codes of both entity kinds. The entity column is not selected, so
        // callers tell them apart by the code text.
        DynamicObjectCollection query = QueryServiceHelper.query("mc_permitdetail", "operationtype", new QFilter[]{
                new QFilter("userid", "=", userId)
        });
        if(CollectionUtils.isNotEmpty(query)){
            return query.stream().map(o->o.getString("operationtype")).collect(Collectors.toList());
        }
        return res;
    }

    /**
     * 从数据库中加载用户权限数据
     * @return id和权限类型
     */
    public static DynamicObjectCollection loadPerm(long userId){
        // Returns the raw rows with both columns so loadPermFromCache can split them by entity.
        String selectFiled = "entityid,entity";
        return QueryServiceHelper.query("mc_permit", selectFiled,
                new QFilter[]{ new QFilter("userid", "=", userId)});
    }

    /**
     * 从缓存查询用户的权限
     * @return key具体权限，value为json字符串
     */
    public static Map<String,String> loadPermFromCache(long userId){
        Map<String, String> perm = PermCacheMrg.getPerm(userId);
        // A cached map with at least one key counts as a hit.
        if(perm!=null&&!perm.isEmpty()){
            return perm;
        }
        Map<String,String> res=new HashMap<>();
        DynamicObjectCollection permCol = loadPerm(userId);
        List<Long> cIds=new ArrayList<>();
        List<Long> tIds=new ArrayList<>();
        for (DynamicObject object : permCol) {
            String entity = object.getString("entity");
            long entityId = object.getLong("entityid");
            if("mc_environment_entity".equals(entity)){
                cIds.add(entityId);
            }else if("mc_tenants".equals(entity)){
                tIds.add(entityId);
            }
        }
        // Each id list is stored as a JSON array string; for example cIds [1,2] becomes "[1,2]". A
        // user with no rows still gets two "[]" entries, which makes the cached map non-empty, so
        // later calls hit the cache.
        res.put("perm_cluster",JSON.toJSONString(cIds));
        res.put("perm_tenant",JSON.toJSONString(tIds));
        PermCacheMrg.setPerm(userId,res);
        return res;
    }

    /**
     * 获得用户集群权限id列表
     */
    public static List<Long> getClusterPerm(long userId){
        String permCluster = loadPermFromCache(userId).get("perm_cluster");
        // parseArray with Long.class turns the cached JSON text back into a List<Long>.
        return JSON.parseArray(permCluster,Long.class);
    }

    /**
     * 获得用户租户权限id列表
     */
    public static List<Long> getTenantPerm(long userId){
        String permCluster = loadPermFromCache(userId).get("perm_tenant");
        // The tenant list is parsed with parseObject into a raw List, so the element types are
        // chosen by fastjson.
        return JSON.parseObject(permCluster,List.class);
    }

    /**
     * 获得用户的租户权限
     */
    public static List<String> getTenantPermDetail(long userId){
        List<String> list = loadPermDetailFromCache(userId);
        // Tenant codes are told apart by the "tenant" prefix of the operation code.
        return  list.stream().filter(s->s.startsWith("tenant")).collect(Collectors.toList());
    }

    /**
     * 获得用户的集群权限
     */
    public static List<String> getClusterPermDetail(long userId){
        List<String> list = loadPermDetailFromCache(userId);
        // Cluster codes are told apart by the "cluster" prefix of the operation code.
        return  list.stream().filter(s->s.startsWith("cluster")).collect(Collectors.toList());
    }

    /**
     * 从缓存读取权限明细信息
     */
    public static List<String> loadPermDetailFromCache(long userId){
        List<String> permDetail = PermCacheMrg.getPermDetail(userId);
        // An empty cached list is treated as a miss.
        if(!permDetail.isEmpty()){
            return permDetail;
        }
        List<String> res = loadPermDetail(userId);
        // An empty result is not cached, so a user with no detail rows causes a database query on
        // every call.
        if(!res.isEmpty()){
            PermCacheMrg.setPermDetail(userId,res);
        }
        return res;
    }

    /**
     * 匹配用户权限
     * @param userId 用户id
     * @param entity 对应的实体（集群或租户）
     * @param permitType 权限名称
     * @return true匹配成功
     */
    public static boolean match(long userId,String entity,String permitType){
        List<String> list = loadPermDetailFromCache(userId);
        // The result is true when any cached operation code equals permitType exactly.
        return list.stream().anyMatch(s->s.equals(permitType));
    }

    //------------------------------------------------------清除无用权限-------------------------------------------------------

    /**
     * 清除租户相关权限
     * @param tenantIds 租户id集合
     */
    public static void cleanTenantPerm(List<Long> tenantIds){
        // A null or empty list returns at once, which also avoids an "in" filter with no values.
        if(tenantIds==null||tenantIds.isEmpty()){
            return;
        }
        // Deletes the rows of every user for these tenants. No cache is cleared here;
        // cleanClusterPerm clears the whole cache after calling this.
        DeleteServiceHelper.delete("mc_permit",
                new QFilter[]{new QFilter("entity","=", "mc_tenants")
                        .and(new QFilter("entityid","in",tenantIds))});
    }

    /**
     * 清除集群相关权限，并清除该集群的租户权限
     * @param clusterIds 集群id集合
     */
    public static void cleanClusterPerm(List<Long> clusterIds){
        if(clusterIds==null||clusterIds.isEmpty()){
            return;
        }
        Long[] longs = clusterIds.toArray(new Long[]{});
        //获得所有的租户id
        List<Long> tenantIds = TenantService.getTenantIds(longs);

        // Deletes the cluster rows of every user, so no single user's cache entry can be targeted.
        DeleteServiceHelper.delete("mc_permit",
                new QFilter[]{new QFilter("entity","=", "mc_environment_entity")
                        .and(new QFilter("entityid","in",clusterIds))});
        //删除租户权限
        cleanTenantPerm(tenantIds);
        //刷新缓存
        PermCacheMrg.clearAllCache();
    }
}
