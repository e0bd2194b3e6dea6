/*
 * Base form plugin for an upgrade-progress panel: it copies the launch parameters into the model,
 * sets up the title, layout and progress display, then calls a hook that subclasses override for
 * their own data. The "vector" control toggles the panel between a bottom and a right layout. The
 * current layout class is kept in the page cache between the initial setup and later clicks.
 */
package kd.bos.mc.upgrade.flow.form;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.upgrade.flow.service.UpgradeExecution;

/**
 * <p>升级流程表单插件基类</p>
 */
public class UpgradeAbstractFormPlugin extends AbstractFormPlugin {

    /**
     * 绑定数据，初始化控件及其他参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Order matters: bindData fills updateid, envid and code first, so the subclass hook
        // called last can read them from the model.
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        bindData(customParams);
        initializeControl(customParams);
        initialize(customParams);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Vector vector = this.getControl("vector");
        vector.addClickListener(this);

    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control) e.getSource();
        String key = ctrl.getKey();
        if (StringUtils.equals("vector", key)) {
            Vector vector = (Vector) ctrl;
            vectorSwitch(vector);
        }
    }

    public void initialize(Map<String, Object> customParams) {
    }

    private void bindData(Map<String, Object> customParams) {
        // Missing keys fall back to 0 and an empty code; when a value is present it must be a
        // Long, because it is cast directly.
        long updateId = (Long) customParams.getOrDefault("updateId", 0L);
        long envId = (Long) customParams.getOrDefault("envId", 0L);
        String code = (String) customParams.getOrDefault("progressCode", "");
        // 绑定ID
        this.getModel().setValue("updateid", updateId);
        this.getModel().setValue("envid", envId);
        this.getModel().setValue("code", code);

    }

    private void initializeControl(Map<String, Object> customParams) {
        String step = (String) customParams.get("updateStep");
        Label label = this.getControl("lbl_title");
        label.setText(step);

        UpgradeExecution execution = new UpgradeExecution(this.getView());
        // 初始化显示位置
        String kdFont = (String) customParams.get("fontClass");
        Vector vector = this.getControl("vector");
        vector.setFontClass(kdFont);
        // The border is shown only for the right-side layout, and pnl_content is visible only for
        // the bottom layout; any other font class hides the content and the border.
        execution.showPanelBorder(StringUtils.equals(kdFont, "kdfont kdfont-right"));
        // Cached here because vectorSwitch runs on a later request and reads the current layout
        // back from this key.
        this.getPageCache().put("kdfont", kdFont);
        this.getView().setVisible(StringUtils.equals(kdFont, "kdfont kdfont-bottom"), "pnl_content");

        long updateId = (Long) customParams.getOrDefault("updateId", 0L);
        // The caller must pass updateInfo, because segment is dereferenced without a null check.
        JSONObject segment = (JSONObject) customParams.get("updateInfo");
        // 升级状态
        String status = segment.getString("status");
        // 升级耗时毫秒值
        long consumingTime = execution.getConsumingTime(segment);
        // 额外的进度
        String progress = execution.getProgress(segment, updateId);
        execution.refreshProgress(status, consumingTime, progress);

    }

    /**
     * 控制面板的显示位置
     */
    private void vectorSwitch(Vector vector) {
        // key: kdfont kdfont-bottom/kdfont kdfont-right
        String kdFont = this.getPageCache().get("kdfont");
        UpgradeExecution execution = new UpgradeExecution(this.getView());
        // Only the two known font classes switch the layout; any other cached value leaves the
        // panel unchanged.
        switch (kdFont) {
            case "kdfont kdfont-bottom":
                execution.bottomToRight(vector);
                break;
            case "kdfont kdfont-right":
                execution.rightToBottom(vector);
                break;
        }
    }
}
