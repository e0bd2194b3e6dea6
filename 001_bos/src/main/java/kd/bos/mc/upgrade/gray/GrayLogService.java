/*
 * Keeps one gray upgrade log per environment and update id; each call appends text to it and
 * stamps the change time, creating the record on the first write.
 */
package kd.bos.mc.upgrade.gray;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 灰度日志：每次灰度升级(updateId)一条，追加写入，在灰度日志界面(mc_gray_log)查看
 */
public class GrayLogService {

    private static final String ENTITY_NAME = "mc_gray_log";

    private GrayLogService() {
    }

    /**
     * synchronized makes load, append and save one step within this JVM, so two writers on the
     * same server do not lose each other's text.
     */
    public static synchronized void writeLog(long envId, long updateId, String text) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id,envid,updateid,log,modifytime",
                new QFilter[]{new QFilter("envid", "=", envId), new QFilter("updateid", "=", updateId)});
        if (log == null) {
            log = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            log.set("envid", envId);
            log.set("updateid", updateId);
        }
        log.set("log", StringUtils.defaultString(log.getString("log")) + text);
        log.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
