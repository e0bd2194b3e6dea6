/*
 * Base for background tasks started from a page. Each task writes into that page's cache, looked
 * up by pageId, and the page reads it during its progress events. Subclasses call updateProgress
 * while running and setReturnData when done.
 */
package kd.bos.mc.progress;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;

/**
 * 界面发起的后台任务：通过该界面(pageId)的页面缓存反馈进度和结果，界面在进度事件中读取
 */
public abstract class AbstractTask implements Runnable {

    /**
     * 最近一次进度更新时间
     */
    private static final String KEY_PROGRESS_TIME = "task_progress_time";

    /**
     * 任务结果(JSON)，有值即任务已结束
     */
    private static final String KEY_RETURN_DATA = "task_return_data";

    protected final String pageId;

    protected final IPageCache cache;

    protected AbstractTask(String pageId) {
        this.pageId = pageId;
        this.cache = new PageCache(pageId);
    }

    /**
     * 通知界面任务进度已更新
     */
    public void updateProgress() {
        // Stores the current time in milliseconds, so each call changes the cached value the page
        // watches.
        cache.put(KEY_PROGRESS_TIME, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * 设置任务结果
     */
    public void setReturnData(Map<String, Object> returnData) {
        cache.put(KEY_RETURN_DATA, JSON.toJSONString(returnData));
    }
}
