/*
 * Collects audit log records and writes them to storage in batches; subclasses supply initialize,
 * poll and sendMq. The array push diffs each entity against its stored copy and builds an
 * AuditLogInfo. It then either saves the record at once or hands it to the single-record push.
 * That push validates the record and queues it, diverting it to sendMq when the queue is
 * overloaded, and starts background drain tasks once the queue reaches the batch size. The queue,
 * semaphore and executor are shared by every caller of an instance.
 */
package kd.bos.mc.auditlog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.main.PageMenuManager;
import kd.bos.mc.mode.AuditLogInfo;
import kd.bos.mc.mode.EntityModifyInfo;
import kd.bos.mc.service.AuditLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;

/**
 * 日志写入
 */
public abstract class Log {
    private static final Logger LOGGER = LoggerBuilder.getLogger(Log.class);
    /**
     * 缓存过期时间 second
     */
    public static final int DEFAULT_EXPIRE_TIME = 60 * 60;
    /**
     * log缓存
     */
    public ConcurrentLinkedQueue<AuditLogInfo> queue;
    /**
     * 最大线程数量
     */
    public int maxThreadSize = 3;
    /**
     * 运行线程数
     */
    public Semaphore runThreadSize = new Semaphore(maxThreadSize - 1);
    /**
     * 线程池
     */
    public ThreadPool executor = ThreadPools.newCachedThreadPool("aduitLogBatchSaveThreadPool", 2, maxThreadSize);
    /**
     * 入库本体对象 批处理 初始数量
     */
    public int initBatchSaveSize = 100;
    /**
     * 入库本体对象 批处理 数量
     */
    public AtomicInteger batchSaveSize = new AtomicInteger(initBatchSaveSize);
    /**
     * 入库本体对象 批处理 最大数量
     */
    public int maxBatchSaveSize = 200;
    /**
     * 入库本体对象 批处理，api间隔时间  ms
     */
    public long batchSaveInterval = 1000;
    /**
     * 队列堆积超过该阈值时直接写消息队列
     */
    public int sendMqThreshold = 300;
    /**
     * 守护线程执行间隔时间 ms
     */
    public long daemonThreadInterval = 3 * 60 * 1000;

    /**
     * Nothing in this class calls this hook, yet push reads queue without a null check, so queue
     * must be assigned before the first push.
     */
    abstract void initialize();

    /**
     * 查询全部数据
     */
    public abstract List<AuditLogInfo> poll();

    /**
     * 执行插入写操作
     *
     * @param auditLogInfos
     */
    public abstract void sendMq(AuditLogInfo auditLogInfos);

    /**
     * 执行写入
     *
     * @param auditLogInfos
     */
    public final void batchSave(List<AuditLogInfo> auditLogInfos) {
        long stime = System.currentTimeMillis();
        // A null or empty list, such as an empty poll result, returns at once with no save and no
        // throttling sleep.
        if (CollectionUtils.isEmpty(auditLogInfos)) {
            return;
        }
        // Each record is converted by AuditLogService.entityToDynamicObject and all of them are
        // written in a single save call.
        List<DynamicObject> batchList = auditLogInfos.stream().map(AuditLogService::entityToDynamicObject).collect(Collectors.toList());
        SaveServiceHelper.save(batchList.toArray(new DynamicObject[auditLogInfos.size()]));
        //执行快于 batchSaveInterval 休眠 执行间隔
        long execTime = System.currentTimeMillis() - stime;
        // Throttles so each non-empty batch takes at least batchSaveInterval: a save taking 300 ms
        // with the 1000 ms default sleeps 700 ms, and a save taking longer does not sleep.
        if (execTime < batchSaveInterval) {
            try {
                Thread.sleep(batchSaveInterval - execTime);
            } catch (InterruptedException e) {
                // An interrupted sleep is only logged; the batch is already saved, so the method
                // just returns early.
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
    }

    public final void saveNow() {
        // Saves whatever poll returns in the caller's thread, including the throttling sleep,
        // which flushes records below the batch threshold that no drain task picks up.
        batchSave(poll());
    }

    /**
     * 推入日志
     *
     * @param auditLogInfo
     */
    public final void push(AuditLogInfo auditLogInfo) {
        // A null record, a null modifybillid or a null bizobjnumber each throw a RuntimeException
        // before anything is queued; blank strings pass.
        if (Objects.isNull(auditLogInfo)) {
            throw new RuntimeException("error adding audit log Object is empty");
        } else if (Objects.isNull(auditLogInfo.getModifybillid())) {
            throw new RuntimeException("error adding audit log field modifybillid");
        } else {
            String bizobjnumber = auditLogInfo.getBizobjnumber();
            if (Objects.isNull(bizobjnumber)) {
                throw new RuntimeException("error adding audit log field bizobjnumber");
            }
        }
        //队列 堆积 大于 阈值 直接写消息队列
        if (queue.size() > sendMqThreshold) {
            sendMq(auditLogInfo);
            return;
        }
        //日志加入队列失败时直接写消息队列
        if (!queue.offer(auditLogInfo)) {
            sendMq(auditLogInfo);
            return;
        }
        //当队列达到操作数限制时，执行异步批量保存
        if (queue.size() >= batchSaveSize.get() && runThreadSize.tryAcquire()) {
            executor.execute(() -> {
                try {
                    // Each pass saves one poll result and sleeps as batchSave does, and the loop
                    // ends only when the queue drops below batchSaveSize, so up to 99 leftovers
                    // (by default) wait for a later push or saveNow.
                    while (queue.size() >= batchSaveSize.get()) {
                        batchSave(poll());
                    }
                } finally {
                    // Releasing in finally returns the permit even when a save throws; otherwise
                    // later pushes could never start a drain.
                    runThreadSize.release();
                }
            }, RequestContext.get());
        }
    }

    /**
     * 插入缓存
     *
     * @param dataEntities
     * @param isDelete
     * @param isSaveNow
     * @param monitorFields
     */
    public final void push(DynamicObject[] dataEntities, boolean isDelete, boolean isSaveNow, CustomCacheObjHandler customCacheObjHandler, CustomAuditLogInfoHandler customAuditLogInfoHandler, String... monitorFields) {
        // dataEntities must not be null; each entity is handled on its own, so one without changes
        // is skipped without affecting the others.
        for (DynamicObject dataEntity : dataEntities) {
            long pkId = dataEntity.getLong("id");
            // An id of 0 means the entity has no primary key yet, so it is skipped.
            if (pkId == 0) continue;
            // An entity counts as new only when it was not loaded from the database and the call
            // is not a delete.
            boolean isNew = !dataEntity.getDataEntityState().getFromDatabase() && !isDelete;
            // For deletes the entity is compared with itself; otherwise the stored copy is loaded
            // by id and type so the diff shows what changed.
            DynamicObject cacheEntity = isDelete ? dataEntity : BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(pkId), dataEntity.getDynamicObjectType());
            if (customCacheObjHandler != null) {
                cacheEntity = customCacheObjHandler.handler(cacheEntity);
            }
            EntityModifyInfo info = BizModifyDirtyManager.buildMainEntry(dataEntity, cacheEntity, isDelete, isNew, monitorFields);
            AuditLogInfo auditLogInfo = auditLogInfoBuild(dataEntity, info);
            // auditLogInfoBuild returns null when the diff text is blank, so unchanged entities
            // produce no log.
            if (Objects.isNull(auditLogInfo)) continue;

            if (customAuditLogInfoHandler != null) {
                auditLogInfo = customAuditLogInfoHandler.handler(auditLogInfo);
            }

            if (isSaveNow) {
                // Immediate mode saves each record in its own call, bypassing push's validation,
                // queue, sendMq fallback and throttling.
                SaveServiceHelper.save(new DynamicObject[]{AuditLogService.entityToDynamicObject(auditLogInfo)});
            } else {
                // Queued records pass through push's field checks, which throw if either handler
                // left modifybillid or bizobjnumber null.
                this.push(auditLogInfo);
            }
        }
    }

    /**
     * 构建 AuditLogInfo对象
     *
     * @param dataEntity
     * @param info
     * @return
     */
    private AuditLogInfo auditLogInfoBuild(DynamicObject dataEntity, EntityModifyInfo info) {
        String modifycontent = info.toString();
        // A blank toString of the diff means nothing changed, and the caller skips the entity.
        if (StringUtils.isBlank(modifycontent)) return null;
        //获取单据实体名称
        String bizNumber = dataEntity.getDataEntityType().getName();
        //创建一份tag 数据
        String modifyContentStr = null;
        // The JSON form of info becomes modifycontentTag; a serialization failure is logged and
        // leaves the tag null rather than aborting the log.
        try {
            ObjectMapper mapper = new ObjectMapper();
            modifyContentStr = mapper.writeValueAsString(info);
        } catch (IOException e) {
            LOGGER.warn(e.getMessage(), e);
        }
        AuditLogInfo auditLogInfo = new AuditLogInfo();
        // Takes the name of the app menu entry whose formid equals the entity name, if such an
        // entry exists.
        JSONArray appItems = new PageMenuManager().getAppItems();
        appItems.stream().map(p -> (JSONObject) p)
                .filter(p -> bizNumber.equals(p.getString("formid")))
                .map(p -> p.getString("name"))
                .findAny()
                .ifPresent(auditLogInfo::setBizobjname);
        auditLogInfo.setUserid(RequestContext.get().getUserId());
        auditLogInfo.setOpdate(TimeServiceHelper.now());
        auditLogInfo.setBizobjnumber(bizNumber);
        MainEntityType entityType = EntityMetadataCache.getDataEntityTypeNoCache(bizNumber);
        auditLogInfo.setBizobjname(entityType.getDisplayName().toString());
        auditLogInfo.setModifybillid(String.valueOf(dataEntity.getPkValue()));
        auditLogInfo.setModifybillno(BizModifyDirtyManager.getBillNo(dataEntity));
        auditLogInfo.setModifycontent(modifycontent);
        auditLogInfo.setModifycontentTag(modifyContentStr);
        auditLogInfo.setModifyfields(String.join(",",info.getModifyFields()));
        auditLogInfo.setOpdesc(info.getFlag());
        // opdesc keeps the raw flag, while opname is the code of the AuditLogTypeEnum matched by
        // that flag.
        auditLogInfo.setOpname(AuditLogTypeEnum.getAuditLogTypeEnumByFlag(info.getFlag()).getCode());
        return auditLogInfo;
    }
}
