/*
 * Records and tracks gray release or cancel tasks in mc_gray_operation_task. recordBatch gives one
 * new task id to one row per product, and updateBatch moves rows that are still running to a new
 * state. getSummaryState folds a task's row states into one value for callers that poll progress.
 * Rows are grouped by taskid but updated by update id and product number.
 */
package kd.bos.mc.upgrade.gray;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 灰度操作(完成/终止灰度)任务记录：一次操作为一个任务(taskid)，任务下每个灰度产品一行
 */
public class GrayOperationTaskHelper {

    private static final String ENTITY_NAME = "mc_gray_operation_task";

    private static final String TABLE_NAME = "t_mc_gray_operation_task";

    private static final String FIELDS = "id,taskid,prodnum,appgroup,updateid,state,createtime,modifytime";

    /**
     * 执行中的状态
     */
    private static final List<String> RUNNING_STATES = Arrays.asList(
            GrayAppUtils.GrayState.RELEASING.name(), GrayAppUtils.GrayState.CANCELLING.name());

    /**
     * 执行失败的状态
     */
    private static final List<String> FAIL_STATES = Arrays.asList(
            GrayAppUtils.GrayState.RELEASE_FAIL.name(), GrayAppUtils.GrayState.CANCEL_FAIL.name());

    private GrayOperationTaskHelper() {
    }

    /**
     * 记录单个产品的灰度操作任务
     *
     * @return 任务id
     */
    public static long record(GrayOperationParam param, GrayAppUtils.GrayState state) {
        return recordBatch(Collections.singletonList(param), state);
    }

    /**
     * 记录同一版本标识下多个产品的灰度操作任务
     *
     * @return 任务id
     */
    public static long recordBatch(List<GrayOperationParam> params, GrayAppUtils.GrayState state) {
        // One id is drawn for the table and shared by all rows in the batch, so a task's rows are
        // found by taskid. An empty list builds no rows but still returns a fresh id.
        long taskId = DB.genLongId(TABLE_NAME);
        // All rows share one timestamp for both create and modify time.
        Date now = new Date();
        DynamicObject[] tasks = new DynamicObject[params.size()];
        for (int i = 0; i < params.size(); i++) {
            GrayOperationParam param = params.get(i);
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            task.set("taskid", taskId);
            task.set("prodnum", param.getProdNum());
            task.set("appgroup", param.getAppGroup());
            task.set("updateid", param.getUpdateId());
            task.set("state", state.name());
            task.set("createtime", now);
            task.set("modifytime", now);
            tasks[i] = task;
        }
        SaveServiceHelper.save(tasks);
        return taskId;
    }

    /**
     * 更新产品执行中的灰度操作任务状态
     */
    public static void update(GrayOperationParam param, GrayAppUtils.GrayState state) {
        updateBatch(Collections.singletonList(param), state);
    }

    public static void updateBatch(List<GrayOperationParam> params, GrayAppUtils.GrayState state) {
        Set<Long> updateIds = params.stream().map(GrayOperationParam::getUpdateId).collect(Collectors.toSet());
        Set<String> prodNums = params.stream().map(GrayOperationParam::getProdNum).collect(Collectors.toSet());
        // Matches any combination of the given update ids and product numbers, and only rows still
        // RELEASING or CANCELLING; finished or failed rows keep their state. With params (u1,p1)
        // and (u2,p2), a running row (u1,p2) is updated too.
        DynamicObject[] tasks = BusinessDataServiceHelper.load(ENTITY_NAME, FIELDS, new QFilter[]{
                new QFilter("updateid", "in", updateIds),
                new QFilter("prodnum", "in", prodNums),
                new QFilter("state", "in", RUNNING_STATES)
        });
        if (tasks.length == 0) {
            return;
        }
        Date now = new Date();
        for (DynamicObject task : tasks) {
            task.set("state", state.name());
            task.set("modifytime", now);
        }
        SaveServiceHelper.save(tasks);
    }

    /**
     * 任务汇总状态：有产品执行中则为执行中状态，否则有失败则为失败状态，全部完成为TERMINATED
     */
    public static String getSummaryState(long taskId) {
        DynamicObjectCollection tasks = QueryServiceHelper.query(ENTITY_NAME, "state",
                new QFilter[]{new QFilter("taskid", "=", taskId)});
        // An unknown task id raises GrayUpgradeException instead of returning a state.
        if (tasks.isEmpty()) {
            throw new GrayUpgradeException(String.format("灰度操作任务[%s]不存在", taskId));
        }
        Set<String> states = tasks.stream().map(t -> t.getString("state")).collect(Collectors.toSet());
        // States are checked in list order: RELEASING before CANCELLING, then RELEASE_FAIL before
        // CANCEL_FAIL. Row states {TERMINATED, RELEASE_FAIL, RELEASING} give RELEASING,
        // {TERMINATED, CANCEL_FAIL} gives CANCEL_FAIL, and a set with none of these four gives
        // TERMINATED.
        for (String state : RUNNING_STATES) {
            if (states.contains(state)) {
                return state;
            }
        }
        for (String state : FAIL_STATES) {
            if (states.contains(state)) {
                return state;
            }
        }
        return GrayAppUtils.GrayState.TERMINATED.name();
    }
}
