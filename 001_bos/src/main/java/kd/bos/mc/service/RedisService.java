package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Redis 配置服务类
 */
public class RedisService {

    private RedisService() {
    }

    /**
     * 获取 Redis 配置(mc_redis_entity)
     *
     * @param id Redis 配置id
     * @return 不存在时返回 null
     */
    public static DynamicObject queryOne(long id) {
        return QueryServiceHelper.queryOne("mc_redis_entity",
                "id,name,mode,urls,ip,port,password,version,master,sentinels,deployinfo",
                new QFilter[]{new QFilter("id", "=", id)});
    }
}
