/*
 * Drives one upgrade step's collapsible sub-page and computes the progress and elapsed time shown
 * on it. Expanding and collapsing record the arrow font class in the page cache, toggle the
 * content panel and restyle the hosting panel in the parent view through showPanelBorder;
 * foldPanel collapses sibling step pages listed in the parent cache. getProgress and
 * getConsumingTime read a step segment JSON, with data-center steps taking a separate path, and
 * refreshProgress writes the results into the labels.
 */
package kd.bos.mc.upgrade.flow.service;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.UpgradeState;

/**
 * 升级子页面追踪执行节点
 */
public class UpgradeExecution {

    /**
     * Process codes whose progress is counted from the data-center log table and whose time comes
     * from dc_info, instead of the segment's process and steps fields.
     */
    public static final List<String> UPGRADE_DC_STEPS = Lists.newArrayList(
            ProcessCode.DATACNETER_UPDATE.getProcessCode(),
            ProcessCode.METE_SCHEMA_UPDATE.getProcessCode(),
            ProcessCode.PRE_INS_DATA_UPDATE.getProcessCode());
    /**
     * State descriptions that count a data-center log row as finished.
     */
    private static final List<String> FINISH_STATES_DESC = UpgradeState.getFinishStateDesc();

    IFormView view;

    public UpgradeExecution(IFormView view) {
        this.view = view;
    }

    /**
     * 设置箭头向右
     */
    public  void bottomToRight(Vector vector) {
        // The arrow class is stored under kdfont in the page cache as well as set on the control;
        // foldPanel writes the same key on other pages.
        IPageCache cache = view.getService(IPageCache.class);
        cache.put("kdfont", "kdfont kdfont-right");
        vector.setFontClass("kdfont kdfont-right");
        // Collapsing hides the content and shows the outer border; rightToBottom does the reverse.
        view.setVisible(Boolean.FALSE, "pnl_content");
        showPanelBorder(true);
    }

    /**
     * 设置箭头向下
     */
    public void rightToBottom(Vector vector) {
        IPageCache cache = view.getService(IPageCache.class);
        cache.put("kdfont", "kdfont kdfont-bottom");
        vector.setFontClass("kdfont kdfont-bottom");
        view.setVisible(Boolean.TRUE, "pnl_content");
        showPanelBorder(false);
    }

    /**
     * 隐藏其他已展开面板
     */
    public void foldPanel() {
        // The parent cache maps keys to step sub-page ids; entries whose key contains this page's
        // updateid but not its code are collapsed, so the current step stays open. Matching is by
        // substring.
        IPageCache parentCache = view.getParentView().getService(IPageCache.class);
        Map<String, String> caches = parentCache.getAll();
        String code = (String) view.getModel().getValue("code");
        String updateid = String.valueOf(view.getModel().getValue("updateid"));

        for (Map.Entry<String, String> entry : caches.entrySet()) {
            String key = entry.getKey();
            if (!key.contains(code) && key.contains(updateid)) {
                String pageId = entry.getValue();
                // Each sibling is collapsed like bottomToRight but keeps its border, and
                // sendFormAction pushes the change to the client.
                IFormView otherStepView = view.getView(pageId);
                Vector vector = (Vector)otherStepView.getControl("vector");
                IPageCache otherCache = otherStepView.getService(IPageCache.class);
                otherCache.put("kdfont", "kdfont kdfont-right");
                vector.setFontClass("kdfont kdfont-right");
                otherStepView.setVisible(Boolean.FALSE, "pnl_content");
                view.sendFormAction(otherStepView);
            }
        }
    }

    /**
     * success, skip and warning always show 100% whatever progress is passed; updating uses the
     * elapsed-time wording; any unlisted status hides all three controls.
     */
    public void refreshProgress(String status, long consumingTime, String progress) {
        switch (status) {
            case "success":
            case "skip":
                view.setVisible(Boolean.TRUE, "lbl_progress", "lbl_total_time", "link_detail");
                updateProgress("100%", "#1BA854");
                updateCostTime(false, consumingTime);
                break;
            case "updating":
                view.setVisible(Boolean.TRUE, "lbl_progress", "lbl_total_time", "link_detail");
                updateProgress(progress, "#5582F3");
                updateCostTime(true, consumingTime);
                break;
            case "failed":
            case "error":
                view.setVisible(Boolean.TRUE, "lbl_progress", "lbl_total_time", "link_detail");
                updateProgress(progress, "#FB2323");
                updateCostTime(false, consumingTime);
                break;
            case "warning":
                view.setVisible(Boolean.TRUE, "lbl_progress", "lbl_total_time", "link_detail");
                updateProgress("100%", "#FF991C");
                updateCostTime(false, consumingTime);
                break;
            default:
                view.setVisible(Boolean.FALSE, "lbl_progress", "lbl_total_time", "link_detail");
        }
    }

    /**
     * For ordinary steps the result is the segment's process value; for data-center steps it is
     * the rounded share of this update's log rows in a finished state. Example: 2 finished of 3
     * rows give 66.67, shown as 67%. No rows give 0%.
     */
    public String getProgress(JSONObject segment, long updateId) {
        int progress = 0;
        String processCode = segment.getString("processCode");

        //按环升级使用数据中心预定于的中心独立的步骤
        if (!UPGRADE_DC_STEPS.contains(processCode)) {
            progress = segment.getIntValue("process");
        } else {
            String sql = "select fid, fstate from t_mc_updatacenterlog where fexcutenumber = ?";
            Object[] params = {updateId};
            try (DataSet data = DB.queryDataSet("getDcUpdateProgress", DBRoute.base, sql, params)) {
                if (data != null && !data.isEmpty()) {
                    int finishCount = 0;
                    int sum = 0;
                    for (Row datum : data) {
                        String state = datum.getString("fstate");
                        if(FINISH_STATES_DESC.contains(state)){
                            finishCount++;
                        }
                        sum++;
                    }
                    progress = sum == 0 ? 0 : (int)(Math.round(finishCount * 1.0 / sum * 100));
                }
            }
        }
        return progress + "%";
    }

    /**
     * Data-center steps report the span across all centers; other steps sum each child step's
     * costTime.
     */
    public long getConsumingTime(JSONObject segment) {
        String processCode = segment.getString("processCode");
        long consumingTime;
        //按环升级使用数据中心预定于的中心独立的步骤
        if (UPGRADE_DC_STEPS.contains(processCode)) {
            consumingTime = getConsumingTimeByDcInfo(segment);
        } else{
            consumingTime = getConsumingTimeBySteps(segment);
        }
        return consumingTime;
    }

    private long getConsumingTimeByDcInfo(JSONObject segment) {
        JSONObject dcInfo = segment.getJSONObject("dc_info");

        if (dcInfo == null || dcInfo.isEmpty()) {
            return 0;
        }

        Set<Long> starts = new HashSet<>(dcInfo.size());
        Set<Long> ends = new HashSet<>(dcInfo.size());
        for (Map.Entry<String, Object> entry : dcInfo.entrySet()) {
            JSONObject detail = (JSONObject)entry.getValue();
            // A center without startTime adds no start and adds 0 to ends, which cannot raise the
            // maximum; a started one without finishTime is still running and ends at the current
            // time.
            long start = Objects.isNull(detail.get("startTime")) ? 0 : detail.getLongValue("startTime");
            long end = 0;
            if (start != 0) {
                starts.add(start);
                end = Objects.isNull(detail.get("finishTime")) ? System.currentTimeMillis() : detail.getLongValue("finishTime");
            }
            ends.add(end);
        }

        // Guards Collections.min, which throws on an empty set.
        if (starts.isEmpty()) {
            return 0;
        }
        // Spanning earliest start to latest end counts overlap once. Example: centers running
        // 1000–5000 and 3000–9000 give 9000 − 1000 = 8000, not 10000.
        long start = Collections.min(starts);
        long end = Collections.max(ends);
        return end - start;
    }

    private long getConsumingTimeBySteps(JSONObject segment) {
        long consumingTime = 0;
        JSONObject steps = segment.getJSONObject("steps");

        if(steps == null){
            return consumingTime;
        }
        for (Map.Entry<String, Object> entry : steps.entrySet()) {
            JSONObject step = (JSONObject)entry.getValue();
            // Each step value must be a JSONObject; a missing costTime adds 0.
            consumingTime += step.getLongValue("costTime");
        }
        return consumingTime;
    }

    /**
     * 更新升级进度
     *
     * @param progress 进度
     * @param color 颜色
     */
    private void updateProgress(String progress, String color) {
        Label label = (Label)view.getControl("lbl_progress");
        label.setText(progress);

        Map<String, Object> style = new HashMap<>();
        style.put("fc", color);
        view.updateControlMetadata("lbl_progress", style);
    }

    /**
     * 更新升级耗时
     *
     * @param isUpdating 是否升级中
     * @param consumingTime 耗时
     */
    private void updateCostTime(boolean isUpdating, long consumingTime) {
        Label label = (Label)view.getControl("lbl_total_time");
        String time = CommonUtils.formatTime(consumingTime);
        // Running steps show time used so far, finished ones the total.
        String format = isUpdating ? "已耗时：%s" : "总耗时：%s";
        label.setText(String.format(format, time));
    }

    public void showPanelBorder(boolean isShow) {
        // The border belongs to the parent-view panel this page was opened into, found through the
        // open style's target key.
        String panelKey = view.getFormShowParameter().getOpenStyle().getTargetKey();
        Map<String, Object> border = new HashMap<>(1);
        // Only the width changes between shown and hidden; the style is nested as s, then b, then
        // b.
        border.put("b", isShow ? "1px_solid_#eaebef" : "0px_solid_#eaebef");

        Map<String, Object> borderStyle = new HashMap<>(1);
        borderStyle.put("b", border);

        Map<String, Object> style = new HashMap<>(1);
        style.put("s", borderStyle);
        view.getParentView().updateControlMetadata(panelKey, style);

        // Sends the parent view's pending changes so the border update reaches the client.
        view.sendFormAction(view.getParentView());
    }
}
