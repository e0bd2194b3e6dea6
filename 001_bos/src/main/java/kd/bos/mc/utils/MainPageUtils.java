/*
 * Keeps a per-day call counter for each API category in the mc_api_statistics entity, and sets
 * form titles from plain strings. Counting loads the row for the category and today's date,
 * creates it when absent, adds one to times and saves it back.
 */
package kd.bos.mc.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.log.LoggerBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;

/**
 * 管理中心首页相关工具类
 */
public class MainPageUtils {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(MainPageUtils.class);

    /**
     * 接口调用统计(首页用户统计卡片读取)
     */
    private static final String ENTITY_API_STATISTICS = "mc_api_statistics";

    private MainPageUtils() {
    }

    /**
     * 记录接口调用次数(按天累计)
     *
     * @param name 接口分类：CosmicLogin、License、Others
     */
    public static synchronized void apiStatistical(String name) {
        // Any exception while loading or saving is logged and swallowed, so a counting failure
        // does not reach the caller.
        try {
            String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            // The row key is name plus the yyyy-MM-dd date, so each new day starts a new row;
            // synchronized stops two calls in this process from reading the same count.
            DynamicObject apiLog = BusinessDataServiceHelper.loadSingle(ENTITY_API_STATISTICS, "name,date,times",
                    new QFilter[]{new QFilter("name", "=", name), new QFilter("date", "=", date)});
            if (Objects.isNull(apiLog)) {
                apiLog = BusinessDataServiceHelper.newDynamicObject(ENTITY_API_STATISTICS);
                apiLog.set("name", name);
                apiLog.set("date", date);
            }
            apiLog.set("times", apiLog.getInt("times") + 1);
            SaveServiceHelper.save(new DynamicObject[]{apiLog});
        } catch (Exception e) {
            LOGGER.error("api statistical error.", e);
        }
    }

    /**
     * 设置界面标题
     */
    public static void setFormTitle(IFormView view, String title) {
        view.setFormTitle(new LocaleString(title));
    }
}
