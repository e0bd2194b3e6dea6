/*
 * Schedules the deletion of a key record whose id the opener passes as the custom parameter "id".
 * The plus and minus buttons move a day count that is kept within 7 to 90. Save turns that count,
 * or an explicit delete time if one is set, into a timestamp. It then removes any job and plan
 * already recorded in the record's note and creates a one-shot scheduled job that runs
 * KmsDeleteTask at that time. Finally it stores the new job and plan ids in the note, sets the
 * status to DELETED and saves. The note field is the state shared with KmsDeleteTask.
 */
package kd.bos.mc.kms;

import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.KmsService;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * kms 删除调度计划
 */
public class KmsDeleteFormPlugin extends AbstractFormPlugin {

    private static final String BUTTON_PLUS = "plus";
    private static final String BUTTON_SUBTRACT = "subtract";
    private static final String BUTTON_SAVE = "save";
    private static final String FIELD_PLAN = "plan";
    private static final String FIELD_DELETE_TIME = "deletetime";

    /**
     * Both bounds are inclusive. click clamps the day count to them, and itemClick refuses to save
     * outside them.
     */
    private static final int DAY_MIN = 7;
    private static final int DAY_MAX = 90;

    private static final Logger LOGGER = LoggerBuilder.gotLogger(KmsDeleteFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BUTTON_PLUS, BUTTON_SUBTRACT);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // The plan field must hold an Integer, because it is unboxed for the arithmetic below.
        Integer value = (Integer) getModel().getValue(FIELD_PLAN);
        switch (key) {
            case BUTTON_PLUS:
                value++;
                break;
            case BUTTON_SUBTRACT:
                value--;
                break;
            default:
                break;
        }
        // Clamping happens after the step. From 90, plus gives 91, which is set back to 90; from
        // 7, minus gives 6, which is set back to 7. Any other key only re-clamps the current
        // value.
        if(value < DAY_MIN) {
            value = DAY_MIN;
        }
        if(value > DAY_MAX) {
            value = DAY_MAX;
        }
        getModel().setValue(FIELD_PLAN, value);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (!BUTTON_SAVE.equals(key)) {
            return;
        }
        Integer day = (Integer) getModel().getValue(FIELD_PLAN);
        // A value outside 7 to 90 stops the save with a tip, and nothing is scheduled or saved.
        if (day < DAY_MIN || day > DAY_MAX) {
            String msg  = String.format("请调整计划删除的时间范围，可选%s-%s天", DAY_MIN, DAY_MAX);
            this.getView().showTipNotification(msg);
            return;
        }
        long now = System.currentTimeMillis();
        // The default time is the current millis plus DateUtils' value for the day count. A
        // non-null deletetime field replaces it entirely, so the day count only matters when no
        // date is set.
        long deleteTime = now + DateUtils.getDayTimestamp(day);
        Object dt = this.getModel().getValue(FIELD_DELETE_TIME);
        if (Objects.nonNull(dt)) {
            Date date = (Date) dt;
            deleteTime = date.getTime();
        }

        // The id custom parameter must be present as a Long, because the cast unboxes it.
        long id = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        DynamicObject kms = KmsService.getKms4Save(id);
        if(Objects.isNull(kms)) {
            this.getView().showErrorNotification("密钥信息不存在，请重新执行计划删除操作。");
            return;
        }

        // 删除历史计划
        deleteHistoryPlan(kms.getString("note"));
        // 提交定时删除计划
        JSONObject rs = planToDelete(kms.getLong("id"), deleteTime);
        // Remove the job and plan named in the old note before the note is overwritten below;
        // after that, their ids can no longer be read back.
        String jsonStr = rs.toJSONString();
        LOGGER.info("已创建主密钥计划删除调度：{}", jsonStr);

        // The new note holds the JSON with jobId and planId. A later save on this form and
        // KmsDeleteTask both read it to remove this job and plan.
        kms.set(FIELD_DELETE_TIME, deleteTime);
        kms.set("note", jsonStr);
        kms.set("keystatus", KmsCmkStatus.DELETED.getStatus());
        SaveServiceHelper.save(new DynamicObject[]{kms});
        IFormView parentView = getView().getParentView();
        // The log entry, notification, parent refresh and close happen only when there is a parent
        // view. Without one, the record is still saved and scheduled, but this view stays open.
        if (Objects.nonNull(parentView)) {
            String msg = String.format("密钥[%s]执行计划删除成功！", kms.get("name"));
            Tools.addLog("mc_kms_entity", "计划删除", msg);
            parentView.showSuccessNotification(msg);
            parentView.updateView();
            getView().sendFormAction(parentView);

            getView().close();
        }
    }

    /**
     * 创建计划删除的调度作业和计划，返回 jobId 与 planId
     */
    private static JSONObject planToDelete(long cmkId, long deleteTimeStamp) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", cmkId);
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        JobInfo job = new JobInfo();
        // The number is built from the key id, so id 42 gives "delete_kms_42". That string is used
        // as the number and name of both the job and the plan.
        String number = "delete_kms_" + cmkId;
        job.setNumber(number);
        job.setName(number);
        job.setJobType(JobType.BIZ);
        job.setParams(params);
        job.setTaskClassname(KmsDeleteTask.class.getName());
        job.setRunConcurrently(true);
        // The job runs as the current request's user, whose id string is parsed as a long.
        job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        job.setEnable(true);
        String jobId = proxy.createJob(job);
        PlanInfo plan = new PlanInfo();
        plan.setJobId(jobId);
        plan.setNumber(job.getNumber());
        plan.setName(job.getName());
        // With no repeat mode and the start and end set to the same instant, the plan fires once,
        // at the delete time.
        plan.setRepeatMode(RepeatModeEnum.NONE);
        plan.setEnable(true);
        Calendar deleteTime = Calendar.getInstance();
        deleteTime.setTimeInMillis(deleteTimeStamp);
        plan.setStartTime(deleteTime);
        plan.setEndTime(deleteTime);
        String planId = proxy.createPlan(plan);

        JSONObject rs = new JSONObject();
        rs.put("jobId", jobId);
        rs.put("planId", planId);
        return rs;
    }

    static void deleteHistoryPlan(String planInfo) {
        // An empty note means nothing was scheduled before, so there is nothing to remove.
        if (StringUtils.isEmpty(planInfo)) {
            return;
        }
        JSONObject plan = null;
        try {
            // A note that is not valid JSON leaves plan null, and the method returns without
            // touching the scheduler.
            plan = JSONObject.parseObject(planInfo);
        }catch (Exception e) {

        }
        if(null == plan) {
            return;
        }

        JobDispatcherProxy proxy = new JobDispatcherProxy();
        String planId = plan.getString("planId");
        // The plan is removed first, then the job it points to.
        proxy.deletePlan(planId);
        String jobId = plan.getString("jobId");
        proxy.deleteJob(jobId);
    }
}
