/*
 * Loads one time zone record from inte_timezone by id with only its id, number and name fields; an
 * unknown id gives null.
 */
package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 时区服务类
 */
public class TimeZoneService {

    private TimeZoneService() {
    }

    /**
     * 获取时区基础资料
     *
     * @param id 时区id
     * @return 不存在时返回 null
     */
    public static DynamicObject getTimeZoneDynamic(long id) {
        return BusinessDataServiceHelper.loadSingle("inte_timezone", "id,number,name",
                new QFilter[]{new QFilter("id", "=", id)});
    }
}
