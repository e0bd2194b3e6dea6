/*
 * Tracks validation tasks as one row in t_mc_validate_record plus many job rows in
 * t_mc_validate_detail, linked by fid (task) and fentryid (job), through static methods on the
 * base route. dispatchTask saves the task. Its jobs are then reset and loaded grouped by category,
 * each job is closed with finishValidateJob, and finishValidateTask rolls the job cost times and
 * states up into the record. Progress, completion checks and an HTML summary are read back from
 * the same detail rows by their single-letter state codes, so those codes must stay consistent
 * across every method. The overloads that take an ID list build an IN clause through createParams
 * and share their row handling with the task-ID overloads.
 */
package kd.bos.mc.validate.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.common.entity.validate.ValidateJob;
import kd.bos.mc.common.enums.ValidateStatus;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;

public class ValidateDispatcher {

    private static final Logger LOG = LoggerBuilder.getLogger(ValidateDispatcher.class);

    /**
     * 任务成功状态的HTML格式
     */
    public final static String SUCCESS_FORMAT = "<div style=\"width:15px; height:15px; border-radius:50%; border:1px solid; "
        + "text-align:center; line-height:15px; background-color:#18BC71; border-color:#18BC71; color:#FFFFFF; \">✔</div>";
    /**
     * 任务成功状态时的外边框
     */
    public final static String SUCCESS_BORDER = "<div style=\"height:30px; line-height:25px; background-color:#DCFAE4; "
        + "border:1px solid #A1E6B5; border-radius:25px; padding-left:10px;\">";

    /**
     * 任务异常状态的HTML格式
     */
    public final static String WARNING_FORMAT = "<div style=\"width:15px; height:15px; border-radius:50%; border:1px solid; "
        + "text-align:center; line-height:15px; background-color:#FF991C; border-color:#FF991C; color:#FFFFFF; \">！</div>";
    /**
     * 任务异常状态时的外边框
     */
    public final static String WARNING_BORDER = "<div style=\"height:30px; line-height:25px; background-color:#FFF1D4; "
        + "border:1px solid #FFE0A6; border-radius:25px; padding-left:10px;\">";

    /**
     * 任务失败状态的HTML格式
     */
    public final static String FAILED_FORMAT = "<div style=\"width:15px; height:15px; border-radius:50%; border:1px solid; "
        + "text-align:center; line-height:15px; background-color:#FD6C6A; border-color:#FD6C6A; color:#FFFFFF; \">✖</div>";
    /**
     * 任务失败状态时的外边框
     */
    public final static String FAILED_BORDER = "<div style=\"height:30px; line-height:25px; background-color:#FFDBE0; "
        + "border:1px solid #FFADB6; border-radius:25px; padding-left:10px;\">";

    /**
     * 检查任务状态
     *
     * @param taskId 校验任务ID
     * @return boolean true表示任务结束，false表示任务正常
     */
    public static boolean checkTaskStatus(long taskId) {
        String sql = "select fentryid from t_mc_validate_detail where fid = ? and fstate in ('C', 'D');";
        Object[] params = {taskId};
        try (DataSet data = DB.queryDataSet("checkTaskStatus", DBRoute.base, sql, params)) {
            // Returns true when no job of the task is in state C or D, which includes a task with
            // no detail rows at all; a single remaining C or D row makes it false.
            return data == null || data.isEmpty();
        }
    }

    /**
     * 获取校验任务进度
     *
     * @param taskId 校验任务ID
     * @return 进度（0-100）
     */
    public static int getTaskProgress(long taskId) {
        String sql = "select fentryid, fstate from t_mc_validate_detail where fid = ?;";
        Object[] params = {taskId};
        return getTaskProgress("getTaskProgressByTaskId", sql, params);
    }

    /**
     * 获取校验任务进度
     *
     * @param jobIds 校验任务子ID
     * @return 进度（0-100）
     */
    public static int getTaskProgress(List<Long> jobIds) {
        StringBuilder sql = new StringBuilder("select fentryid, fstate from t_mc_validate_detail where fentryid in ( ");
        // createParams appends one placeholder per ID, so the IN list and the params array always
        // have the same length; for IDs 7 and 9 the clause becomes "in (  ?, ? )".
        Object[] params = createParams(jobIds, sql);
        sql.append(" )");
        return getTaskProgress("getTaskProgressByTaskIdByJobIds", sql.toString(), params);
    }

    /**
     * Counts the rows whose state is in ValidateStatus.COMPLETE_STATUS against all rows returned,
     * and rounds the result to a whole percentage; a missing or empty result gives 0.
     */
    public static int getTaskProgress(String algoKey, String sql, Object[] params) {
        try (DataSet data = DB.queryDataSet(algoKey, DBRoute.base, sql, params)) {
            if (data == null || data.isEmpty()) {
                return 0;
            }

            int finishCount = 0;
            int sum = 0;
            String state;
            while (data.hasNext()) {
                Row datum = data.next();
                state = datum.getString("fstate");
                if (ValidateStatus.COMPLETE_STATUS.contains(state)) {
                    finishCount++;
                }
                sum++;
            }
            // Example: 2 of 3 rows complete gives round(66.67) = 67, and 1 of 3 gives 33; an empty
            // set has already returned, so the zero check only guards the division.
            return sum == 0 ? 0 : (int) Math.round(finishCount * 1.0 / sum * 100);
        }
    }

    /**
     * 派发校验任务
     *
     * @param task 校验任务
     * @return id 校验任务ID
     */
    public static long dispatchTask(DynamicObject task) {
        // The task is marked D and stamped with the current server time before the single save;
        // the id is read from the object after saving.
        task.set("status", "D");
        task.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{task});
        return task.getLong("id");
    }

    /**
     * Finds the record linked to an update through fupdateId, the column that updateUpdateId
     * writes; returns 0 when no record matches and the first row's fid when several match.
     */
    public static long queryTaskId(long updateId) {
        String sql = "select fid from t_mc_validate_record where fupdateId = ?";
        Object[] params = {updateId};
        try (DataSet data = DB.queryDataSet("queryTaskId", DBRoute.base, sql, params)) {
            if (data == null || data.isEmpty()) {
                return 0;
            }
            Row datum = data.next();
            return datum.getLong("fid");
        }
    }

    /**
     * 查询并重置需要执行的校验详情
     *
     * @param taskId 校验任务ID
     * @return 需要校验的子任务ID
     */
    public static List<Long> resetValidateJobs(long taskId) {
        // Every job not in state A or E is selected, switched back to C in one batch, and its ID
        // returned, so the caller re-runs exactly those jobs; a task whose jobs are all A or E
        // yields an empty list and no update.
        String sql = "select fentryid from t_mc_validate_detail where fid = ? and fstate not in ('A', 'E')";
        Object[] params = {taskId};
        try (DataSet data = DB.queryDataSet("queryRevalidateJobs", DBRoute.base, sql, params)) {
            if (data == null || data.isEmpty()) {
                return new ArrayList<>(0);
            }

            List<Long> abnormalJobIds = new ArrayList<>();
            List<Object[]> updateParams = new ArrayList<>();

            String updateSql = "update t_mc_validate_detail set fstate = 'C' where fentryid = ? ";
            long entryId;
            while (data.hasNext()) {
                Row datum = data.next();
                entryId = datum.getLong("fentryid");
                abnormalJobIds.add(entryId);
                updateParams.add(new Object[]{entryId});
            }

            // The batch runs only after iteration ends, so every ID in the returned list is
            // covered by the same batch, with one parameter row per job.
            DB.executeBatch(DBRoute.base, updateSql, updateParams);
            return abnormalJobIds;
        }
    }

    /**
     * 查询校验任务的校验详情
     *
     * @param taskId 校验任务ID
     * @return 子任务列表
     */
    public static Map<String, List<ValidateJob>> queryValidateJobs(long taskId) {
        String sql = "select fentryid, fcategorynumber, ftypenumber, "
            + "ftype from t_mc_validate_detail where fid = ? ";
        Object[] params = {taskId};
        return queryValidateJobs("queryValidateJobsByTaskId", sql, params);
    }

    /**
     * 查询校验任务的校验详情
     *
     * @param jobIds 校验任务子ID
     * @return 子任务列表
     */
    public static Map<String, List<ValidateJob>> queryValidateJobs(List<Long> jobIds) {
        // This guard keeps createParams from building an IN clause with no placeholders.
        if (jobIds == null || jobIds.isEmpty()) {
            return new HashMap<>(0);
        }

        StringBuilder sql = new StringBuilder("select fentryid, fcategorynumber, ftypenumber, "
            + "ftype from t_mc_validate_detail where fentryid in ( ");
        Object[] params = createParams(jobIds, sql);
        sql.append(" )");
        return queryValidateJobs("queryValidateJobsByJobIds", sql.toString(), params);
    }

    /**
     * Groups jobs by fcategorynumber in the order each category first appears, and keeps row order
     * inside each group; each ValidateJob carries the entry ID, type number and type. Rows with
     * categories X, Y, X give {X: [job1, job3], Y: [job2]}.
     */
    public static Map<String, List<ValidateJob>> queryValidateJobs(String algoKey, String sql, Object[] params) {
        try (DataSet data = DB.queryDataSet(algoKey, DBRoute.base, sql, params)) {
            if (data == null || data.isEmpty()) {
                return new LinkedHashMap<>(0);
            }

            Map<String, List<ValidateJob>> items = new LinkedHashMap<>(7);
            String category;
            List<ValidateJob> results;
            long entryId;
            String typeNumber;
            String type;
            while (data.hasNext()) {
                Row datum = data.next();
                category = datum.getString("fcategorynumber");
                // Reuses the list of a known category; the put below is what registers a new
                // category, and re-putting an existing list is harmless.
                results = items.containsKey(category) ? items.get(category) : new ArrayList<>();
                entryId = datum.getLong("fentryid");
                typeNumber = datum.getString("ftypenumber");
                type = datum.getString("ftype");
                results.add(new ValidateJob(entryId, typeNumber, type));
                items.put(category, results);
            }
            return items;
        }
    }

    /**
     * 查询完成的校验详情
     *
     * @param taskId 校验任务ID
     * @return 完成的子任务列表
     */
    public static Map<String, String> queryCompleteValidateJobs(long taskId) {
        // Excludes state C (ready) and orders by ffinishtime, so finished jobs appear in the order
        // they finished.
        String sql = "select fcategory, ftype, fstate from t_mc_validate_detail "
            + "where fid = ? and fstate not in ('C') order by ffinishtime";
        Object[] params = {taskId};
        return queryCompleteValidateJobs("queryCompleteValidateJobsByTaskId", sql, params);
    }

    /**
     * 查询完成的校验详情
     *
     * @param jobIds 校验任务子ID
     * @return 完成的子任务列表
     */
    public static Map<String, String> queryCompleteValidateJobs(List<Long> jobIds) {
        StringBuilder sql = new StringBuilder("select fcategory, ftype, fstate from t_mc_validate_detail "
            + "where fentryid in ( ");
        Object[] params = createParams(jobIds, sql);
        sql.append(" ) and fstate not in ('C') order by ffinishtime");
        return queryCompleteValidateJobs("queryCompleteValidateJobsByJobIds", sql.toString(), params);
    }

    /**
     * Builds an HTML table. Rows in the running state are held back and appended after all other
     * rows with an empty icon cell. Every other row gets the success icon and is counted. The map
     * always has the keys count and result, which stay "0" and empty when the query returns
     * nothing.
     */
    public static Map<String, String> queryCompleteValidateJobs(String algoKey, String sql, Object[] params) {
        try (DataSet data = DB.queryDataSet(algoKey, DBRoute.base, sql, params)) {
            Map<String, String> info = new HashMap<>(2);
            info.put("count", "0");
            info.put("result", "");
            if (data == null || data.isEmpty()) {
                return info;
            }

            int count = 0;
            String category;
            String type;
            String state;
            List<String> runningRows = new ArrayList<>();
            StringBuilder result = new StringBuilder();
            result.append("<table border=\"0\"; cellspacing=\"5px\">").append("\n");
            while (data.hasNext()) {
                Row datum = data.next();
                category = datum.getString("fcategory");
                type = datum.getString("ftype");
                state = datum.getString("fstate");

                if (StringUtils.equals(state, ValidateStatus.RUNNING.getCode())) {
                    // Adding at index size is an append, so running rows keep their finish-time
                    // order.
                    runningRows.add(runningRows.size(), "<tr>" + "<td style=\"width:20px\"><div></div></td>"
                        + "<td>" + String.format("%s：%s", category, type) + "</td>"
                        + "</tr>");
                } else {
                    result.append("<tr>")
                        .append("<td style=\"width:20px\">").append(SUCCESS_FORMAT).append("</td>")
                        .append("<td>").append(String.format("%s：%s", category, type)).append("</td>")
                        .append("</tr>");
                    // Any state other than running reaches this branch, so count covers every
                    // non-running row, whatever its outcome.
                    count++;
                }
            }

            for (String s : runningRows) {
                result.append(s).append("\n");
            }
            result.append("</table>").append("\n");

            info.put("count", String.valueOf(count));
            info.put("result", result.toString());
            return info;
        }
    }

    /**
     * 校验详情状态
     *
     * @param jobId 校验详情ID
     */
    public static void updateValidateState(long jobId) {
        // Marks one job as D; any failure is logged and swallowed, so the caller gets no signal
        // that the update did not happen.
        try {
            String sql = "update t_mc_validate_detail set fstate = ? where fentryId = ?;";
            Object[] params = {"D", jobId};
            DB.execute(DBRoute.base, sql, params);
        } catch (Exception ex) {
            LOG.error("updateValidateState error", ex);
        }
    }

    /**
     * 校验详情状态
     *
     * @param taskId 校验任务ID
     * @param state 状态：C（任务就绪）、B（任务执行失败）
     */
    public static void updateValidateState(long taskId, String state) {
        // Writes the same state to every detail row of the task in one statement; failures are
        // only logged.
        try {
            String sql = "update t_mc_validate_detail set fstate = ? where fid = ?;";
            Object[] params = {state, taskId};
            DB.execute(DBRoute.base, sql, params);
        } catch (Exception ex) {
            LOG.error("updateValidateState error", ex);
        }
    }

    /**
     * 升级提交后真正的校验记录更新到t_mc_validate_record
     */
    public static void updateUpdateId(long taskId, long updateId) {
        // TX.requiresNew runs the update in its own transaction, so it commits or rolls back
        // independently of any transaction the caller holds; the error is logged and not rethrown.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                String sql = "update t_mc_validate_record set fupdateid = ? where fid = ? ";
                Object[] params = {updateId, taskId};
                DB.execute(DBRoute.base, sql, params);
            } catch (Exception ex) {
                handle.markRollback();
                LOG.error("升级校验记录关联updateId异常", ex);
            }
        }
    }

    /**
     * 完成校验详情
     *
     * @param job 校验详情对象
     */
    public static void finishValidateJob(ValidateJob job) {
        // Parameters must follow the placeholder order: state, cost time, finish time, the three
        // description columns, then the job ID. Without an ErrorCode the three description columns
        // are set to empty strings, which overwrites any earlier text.
        try {
            String sql = "update t_mc_validate_detail set fstate = ?, fcosttime = ?, ffinishtime = ?, "
                + "fdescription = ?, fdescription_tag = ?, fsolution = ? where fentryId = ?;";
            List<Object> params = new ArrayList<>(5);
            params.add(job.getState());
            params.add(job.getCostTime());
            params.add(job.getFinishTime());

            ErrorCode errorCode = job.getErrorCode();
            if (errorCode != null) {
                params.add(errorCode.getErrorCode());
                params.add(errorCode.getFormatMessage());
                params.add(errorCode.getSolution());
            } else {
                params.add("");
                params.add("");
                params.add("");
            }

            params.add(job.getJobId());
            DB.execute(DBRoute.base, sql, params.toArray());
        } catch (Exception ex) {
            LOG.error("finishValidateJob error", ex);
        }
    }

    /**
     * 完成校验任务
     *
     * @param taskId 校验任务ID
     */
    public static void finishValidateTask(long taskId) {
        // Sums fcosttime over the task's jobs, derives one overall status from their states, and
        // writes both to the record; params is filled in the order total time, status, fid to
        // match the final update.
        try {
            List<Object> params = new ArrayList<>(3);
            String sql = "select fentryId, fcosttime from t_mc_validate_detail where fid = ?;";
            // A missing result set counts as 0 total time.
            long totalTime = DB.query(DBRoute.base, sql, new Object[]{taskId}, rs -> {
                if (rs == null) {
                    return 0L;
                }
                long sum = 0;
                while (rs.next()) {
                    sum = sum + rs.getLong("fcosttime");
                }
                return sum;
            });
            params.add(totalTime);

            sql = "select fentryid, fstate from t_mc_validate_detail where fid = ?;";
            try (DataSet data = DB.queryDataSet("queryStateCount", DBRoute.base, sql, new Object[]{taskId})) {
                // A task with no detail rows returns here without touching the record.
                if (data == null || data.isEmpty()) {
                    return;
                }

                int errorCount = 0;
                int successCount = 0;
                int warningCount = 0;
                int failedCount = 0;
                int sum = 0;
                String state;
                while (data.hasNext()) {
                    Row datum = data.next();
                    state = datum.getString("fstate");
                    // States other than A, F, E and B, such as C and D, count only toward sum. A
                    // null fstate makes this switch throw NullPointerException, which lands in the
                    // catch and marks the record as error.
                    switch (state) {
                        case "A":
                            successCount++;
                            break;
                        case "F":
                            errorCount++;
                            break;
                        case "E":
                            warningCount++;
                            break;
                        case "B":
                            failedCount++;
                            break;
                        default:
                    }
                    sum++;
                }

                // Precedence is F, then B, then E; the task succeeds only when every row is A.
                // Example: A, A, E gives warning; A, A, C matches none of these counters, and
                // success needs 2 == 3, so it falls to error.
                if (errorCount > 0) {
                    params.add(ValidateStatus.ERROR.getCode());
                } else if (failedCount > 0) {
                    params.add(ValidateStatus.FAILED.getCode());
                } else if (warningCount > 0) {
                    params.add(ValidateStatus.WARNING.getCode());
                } else if (successCount == sum) {
                    params.add(ValidateStatus.SUCCESS.getCode());
                } else {
                    params.add(ValidateStatus.ERROR.getCode());
                }
                params.add(taskId);
            }

            sql = "update t_mc_validate_record set ftotaltime = ?, fstatus = ? where fid = ?;";
            DB.execute(DBRoute.base, sql, params.toArray());
        } catch (Exception ex) {
            // On any failure the record is still forced to the error status; an exception thrown
            // by this fallback update propagates to the caller.
            LOG.error("finishValidateTask", ex);
            String sql = "update t_mc_validate_record set fstatus = ? where fid = ?;";
            Object[] params = {ValidateStatus.ERROR.getCode(), taskId};
            DB.execute(DBRoute.base, sql, params);
        }
    }

    /**
     * Appends one comma-separated placeholder per ID to sql and returns the IDs as bind values in
     * the same order; the caller adds the parentheses around them.
     */
    private static Object[] createParams(List<Long> jobIds, StringBuilder sql) {
        int size = jobIds.size();
        List<Object> params = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            params.add(jobIds.get(i));
            sql.append(" ?");
            if (i != size - 1) {
                sql.append(",");
            }
        }
        return params.toArray();
    }
}
