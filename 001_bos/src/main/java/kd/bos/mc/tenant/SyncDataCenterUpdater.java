/*
 * Runs data center work behind a modal progress form: it either creates each data center database,
 * writes the data center's details into the sys database's T_MC_DCINFO table, or writes just the
 * admin phone. getShowParameter packs the action and the data center as JSON into the form's
 * parameters. afterCreateNewData unpacks them, registers a SyncTask under the page id in TASKS and
 * starts it on a pool thread. The task publishes progress and message through volatile fields,
 * which onProgress polls on each progress bar tick until the task finishes; it then removes the
 * task and either shows the error or closes the form.
 */
package kd.bos.mc.tenant;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.formater.FormatOptions;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.YzjCompany;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbSourceService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.DbExecHelper;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * <h1>数据中心建库、同步</h1>
 *
 * 【mc_datacenter_sync】进度界面插件：exeDataCenter 新建分库；exeSynchronization 同步数据中心；
 * exeOnlyAdminPhone 仅同步管理员电话。同步即把数据中心信息写入其系统库(sys)的 T_MC_DCINFO 表。
 */
public class SyncDataCenterUpdater extends AbstractFormPlugin implements ProgresssListener {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(SyncDataCenterUpdater.class);

    private static final String FORM_ID = "mc_datacenter_sync";
    private static final String EXE_DATA_CENTER = "exeDataCenter";
    private static final String EXE_SYNCHRONIZATION = "exeSynchronization";
    private static final String EXE_ONLY_ADMIN_PHONE = "exeOnlyAdminPhone";
    private static final String PARAM_ACTION = "action";
    private static final String PARAM_DC = "dc";
    private static final String PROGRESS_BAR = "progress_bar";
    private static final String LABEL_DESC = "lbl_desc";

    private static final String TB_DC_INFO = "T_MC_DCINFO";
    /**
     * FKEY is a non-null key defaulting to a single space, and FVALUE holds up to 2000 characters.
     * Each statement is written once and translated by TransUtil to the connected database's
     * dialect before it runs.
     */
    private static final String CREATE_TB_SQL = "CREATE TABLE " + TB_DC_INFO
            + " (FKEY VARCHAR(100) DEFAULT ' ' NOT NULL, FVALUE NVARCHAR(2000))";
    /**
     * Both templates are filled with String.format; writeSysInfo doubles single quotes in the
     * value before filling INSERT_SQL.
     */
    private static final String DELETE_SQL = "DELETE FROM " + TB_DC_INFO + " WHERE FKEY = '%s'";
    private static final String INSERT_SQL = "INSERT INTO " + TB_DC_INFO + " (FKEY, FVALUE) VALUES ('%s', '%s')";

    /**
     * 各进度界面(pageId)正在执行的任务
     */
    private static final Map<String, SyncTask> TASKS = new ConcurrentHashMap<>();

    /**
     * 构造执行界面参数，界面关闭时回调 plugin 的 actionId
     */
    public static FormShowParameter getShowParameter(String actionId, DataCenter dc, IFormPlugin plugin) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORM_ID);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam(PARAM_ACTION, actionId);
        fsp.setCustomParam(PARAM_DC, JSON.toJSONString(dc));
        // The close callback carries the action id as its key, so the calling plugin can tell
        // which run closed the form.
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        return fsp;
    }

    /**
     * 同步数据中心：把数据中心信息写入系统库
     *
     * @param needYZJ       是否同步云之家工作圈信息
     * @param isSynchronize 是否同步组织人员
     */
    public static void synchronizeDataCenter(DataCenter dc, boolean needYZJ, boolean isSynchronize) throws Exception {
        // A LinkedHashMap keeps insertion order, so keys are rewritten in this order. writeSysInfo
        // stores null or empty fields as empty strings.
        Map<String, String> info = new LinkedHashMap<>();
        info.put("id", String.valueOf(dc.getCenterId()));
        info.put("number", dc.getCode());
        info.put("name", dc.getDcName());
        info.put("tenant", TenantService.getNumber(dc.getTenantId()));
        info.put("adminphone", dc.getAdminPhone());
        info.put("adminemail", dc.getAdminEmail());
        info.put("synchronize", String.valueOf(isSynchronize));
        YzjCompany yzj = dc.getYzjCompany();
        // The yzj keys are written only when they are asked for and a company is attached;
        // otherwise any yzj rows already in the table are left as they are.
        if (needYZJ && Objects.nonNull(yzj)) {
            info.put("yzj.eid", yzj.getEid());
            info.put("yzj.keyfile", yzj.getKeyFile());
            info.put("yzj.url", yzj.getYzjurl());
        }
        writeSysInfo(dc, info);
    }

    private static void synchronizeAdminPhone(DataCenter dc) throws Exception {
        Map<String, String> info = new LinkedHashMap<>();
        info.put("adminphone", dc.getAdminPhone());
        writeSysInfo(dc, info);
    }

    private static void writeSysInfo(DataCenter dc, Map<String, String> info) throws Exception {
        // The connection comes from the data center's database list and the instance name from its
        // id. A missing connection or instance throws before any table is touched.
        DynamicObject conn = DbSourceService.getSysDbSource(dc.getDataBaseList());
        if (Objects.isNull(conn)) {
            throw new Exception("未配置系统库(sys)，请先配置完整再重试");
        }
        String instance = DbSourceService.getSysDbInstance(dc.getCenterId());
        SqlHelper helper = new SqlHelper(conn);
        if (!helper.dbExists(instance)) {
            throw new Exception(String.format("系统库实例[%s]不存在，请先建库", instance));
        }
        int ksType = helper.getMcdbType().getKsType();
        // The table is created on the first write, so a fresh sys instance needs no setup
        // beforehand.
        if (!tbExists(helper, instance)) {
            helper.exeSql(instance, TransUtil.translate(CREATE_TB_SQL, ksType, new FormatOptions()));
        }
        for (Map.Entry<String, String> item : info.entrySet()) {
            // Each key is replaced by a delete followed by an insert, keeping one row per key. For
            // example, the value O'Neil is written as the literal 'O''Neil'.
            String value = StringUtils.isEmpty(item.getValue()) ? StringUtils.getEmpty() : item.getValue().replace("'", "''");
            helper.exeSql(instance, TransUtil.translate(String.format(DELETE_SQL, item.getKey()), ksType, new FormatOptions()));
            helper.exeSql(instance, TransUtil.translate(String.format(INSERT_SQL, item.getKey(), value), ksType, new FormatOptions()));
        }
    }

    /**
     * T_MC_DCINFO 没有 FID 列，按其 FKEY 列判断表是否存在
     */
    private static boolean tbExists(SqlHelper helper, String instance) {
        try {
            // WHERE 1 <> 1 returns no rows, so the query only probes whether the table and its
            // FKEY column exist. Any exception, not only a missing table, is read as absence.
            helper.query(instance, "SELECT FKEY FROM " + TB_DC_INFO + " WHERE 1 <> 1");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        ProgressBar progressBar = this.getControl(PROGRESS_BAR);
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String action = (String) fsp.getCustomParam(PARAM_ACTION);
        DataCenter dc = JSON.parseObject((String) fsp.getCustomParam(PARAM_DC), DataCenter.class);
        SyncTask task = new SyncTask(action, dc);
        String pageId = this.getView().getPageId();
        // The task is stored before it is submitted, so the first progress tick can already find
        // it.
        TASKS.put(pageId, task);
        // The job name joins the action and the page id, and the request context is carried into
        // the pool thread.
        ThreadPools.executeOnceIncludeRequestContext(action + "_" + pageId, task);

        ProgressBar progress = this.getControl(PROGRESS_BAR);
        progress.start();
        progress.setPercent(1);
        setDesc(task.message);
    }

    @Override
    public void onProgress(ProgressEvent e) {
        String pageId = this.getView().getPageId();
        SyncTask task = TASKS.get(pageId);
        // No task means either it has already finished and been removed, or this page never
        // started one; the tick is ignored.
        if (Objects.isNull(task)) {
            return;
        }
        setDesc(task.message);
        if (!task.finished) {
            e.setProgress(task.progress);
            return;
        }
        TASKS.remove(pageId);
        ProgressBar progress = this.getControl(PROGRESS_BAR);
        if (task.failed) {
            // On failure the bar stops and the form stays open showing the error, so the caller's
            // close callback waits until the user closes the form.
            progress.stop();
            this.getView().showErrorNotification(task.message);
            return;
        }
        progress.setPercent(100);
        this.getView().close();
    }

    private void setDesc(String text) {
        Label label = this.getControl(LABEL_DESC);
        label.setText(text);
    }

    /**
     * 后台执行的建库、同步任务
     */
    private static class SyncTask implements Runnable {
        private final String action;
        private final DataCenter dc;
        /**
         * These fields are written by the pool thread and read by onProgress; volatile makes each
         * update visible without locking.
         */
        private volatile int progress = 1;
        private volatile String message = "正在执行...";
        private volatile boolean finished;
        private volatile boolean failed;

        SyncTask(String action, DataCenter dc) {
            this.action = action;
            this.dc = dc;
        }

        @Override
        public void run() {
            // Only database creation is logged as submitting the build. Both sync actions,
            // including admin phone only, are logged as data center sync.
            String opName = EXE_DATA_CENTER.equals(action) ? "提交建库" : "同步数据中心";
            try {
                switch (action) {
                    case EXE_DATA_CENTER:
                        createDataBases();
                        break;
                    case EXE_ONLY_ADMIN_PHONE:
                        message = "正在同步管理员电话...";
                        synchronizeAdminPhone(dc);
                        break;
                    case EXE_SYNCHRONIZATION:
                    default:
                        message = "正在同步数据中心...";
                        YzjCompany yzj = dc.getYzjCompany();
                        boolean needYZJ = Objects.nonNull(yzj) && StringUtils.isNotEmpty(yzj.getKeyFile());
                        synchronizeDataCenter(dc, needYZJ, dc.isSynchronize());
                        // The data center is marked as synchronized only after the write succeeds;
                        // an exception skips this step.
                        DataCenterService.updateHasSynchronized(dc.getCenterId(), CommonUtils.getBooleanValue(true));
                        break;
                }
                message = opName + "成功";
                Tools.addLog("mc_datacenter_entity", opName, String.format("数据中心[%s]%s成功", dc.getDcName(), opName));
            } catch (Exception e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                failed = true;
                message = String.format("%s失败：%s", opName, e.getMessage());
                Tools.addLog("mc_datacenter_entity", opName, String.format("数据中心[%s]%s", dc.getDcName(), message));
            } finally {
                // Setting finished in finally, even on failure, lets onProgress stop polling.
                progress = 100;
                finished = true;
            }
        }

        private void createDataBases() throws Exception {
            List<DataBase> dbs = dc.getDataBaseList();
            for (int i = 0; i < dbs.size(); i++) {
                DataBase db = dbs.get(i);
                message = String.format("正在新建数据库[%s]...", db.getDbinstance());
                DbExecHelper.createDataBase(db);
                // Progress after database i of n is (i+1)*100/n minus 1, floored at 1, so it stays
                // below 100 until finally sets it. With 3 databases it goes 32, 65, 99; with 200
                // the first step is max(1, 0-1) = 1.
                progress = Math.max(1, (i + 1) * 100 / dbs.size() - 1);
            }
        }
    }
}
