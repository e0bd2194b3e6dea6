/*
 * Checks, per data center, whether each database of an entry exists, and records the result on the
 * DataBase objects themselves. get keeps one updater per data center id, and setDbs loads the
 * databases to check. run marks each unfinished database with status 1 or 2, and finished reports
 * whether every database has been checked.
 */
package kd.bos.mc.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.DataBase;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 数据中心分库状态检测：状态 0 检测中，1 未创建或连接失败，2 已存在
 */
public class DbStatusUpdater implements Runnable {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(DbStatusUpdater.class);

    private static final Map<Long, DbStatusUpdater> UPDATERS = new ConcurrentHashMap<>();

    private volatile List<DataBase> dbs = new ArrayList<>();

    private DbStatusUpdater() {
    }

    /**
     * 获取数据中心的分库状态检测
     */
    public static DbStatusUpdater get(Long dcId) {
        // A null id is keyed as 0, so every call without a data center shares one updater.
        return UPDATERS.computeIfAbsent(Objects.isNull(dcId) ? 0L : dcId, id -> new DbStatusUpdater());
    }

    public List<DataBase> getDbs() {
        return dbs;
    }

    /**
     * 设置待检测的分库；上次检测未完时（一次操作先后检测多行），保留其他分录行的分库一并检测
     */
    public synchronized void setDbs(List<DataBase> dbs) {
        List<DataBase> all = new ArrayList<>(dbs);
        // Example: rows 1 and 2 are still being checked, and setDbs receives row 2 again; the
        // result holds the new row 2 plus the old row 1, matched by row number and entry.
        if (!finished()) {
            for (DataBase db : this.dbs) {
                if (dbs.stream().noneMatch(d -> d.getRowInEntry() == db.getRowInEntry()
                        && Objects.equals(d.getCurrentEntry(), db.getCurrentEntry()))) {
                    all.add(db);
                }
            }
        }
        this.dbs = all;
    }

    /**
     * 是否检测完毕
     */
    public boolean finished() {
        // An empty list counts as finished.
        for (DataBase db : dbs) {
            if (!db.isFinished()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void run() {
        // The loop iterates over a copy, so setDbs replacing the list during a run does not
        // disturb it.
        for (DataBase db : new ArrayList<>(dbs)) {
            if (db.isFinished()) {
                continue;
            }
            boolean exist = false;
            try {
                exist = exists(db);
            } catch (Exception e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            db.setExist(exist);
            db.setStatus(exist ? "2" : "1");
            db.setFinished(true);
        }
    }

    /**
     * 实例可连接且各分库的表均已存在
     */
    private static boolean exists(DataBase db) {
        // 与界面读取检测报告的是同一个 SqlHelper，各分库的报告都留在其中
        SqlHelper sqlHelper = DbExecHelper.getSqlHelper(db.getDbId());
        String instance = db.getDbinstance();
        if (Objects.isNull(sqlHelper) || StringUtils.isEmpty(instance) || !sqlHelper.dbExists(instance)) {
            return false;
        }
        for (String dbKey : db.getIds()) {
            if (!sqlHelper.tbExists(instance, dbKey)) {
                return false;
            }
        }
        return true;
    }
}
