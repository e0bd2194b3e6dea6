/*
 * Backs a settings form for one environment's development resources. The OK toolbar item stores
 * the enable flag. The sync item runs a FormResourceScanner and then reloads the view. A new form
 * is filled from SecResourceConfig. Every path reads the environment id from the form's custom
 * parameters, so the form must be opened with an "envId" parameter.
 */
package kd.bos.mc.sec;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.sec.manager.SecResourceConfig;
import kd.bos.mc.utils.DateUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class ResourceSettingsPlugin extends AbstractFormPlugin {

    private final static Logger logger = LoggerBuilder.gotLogger(ResourceSettingsPlugin.class);

    private static final String BTN_OK = "baritemap1";

    private static final String BTN_SYNC = "baritemap";

    private static final String BTN_CANCEL = "baritemap2";

    private static final String FIELD_UPDATE_TIME = "textfield1";

    private static final String FIELD_INTERVAL = "textfield";

    private static final String FIELD_ENABLE = "checkboxfield";

    private static final String FIELD_BASE_URL = "textfield2";


    @Override
    public void registerListener(EventObject e) {
        // itemClick is reached only for items of the "toolbarap" toolbar, the one toolbar
        // registered here.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        updateView();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_OK:
                save();
                break;
            case BTN_SYNC:
                // The refresh runs after a failed sync too, because sync handles its own errors.
                // It shows the last update time and base URL that a successful scan may have
                // changed.
                sync();
                updateView();
                break;
            case BTN_CANCEL:
                break;
        }
    }

    private void save() {
        boolean enable = (boolean) getModel().getValue(FIELD_ENABLE);
        SecResourceConfig config = new SecResourceConfig(getEnvId());
        config.setEnable(enable);
        getView().showSuccessNotification("保存成功");
    }

    private void sync() {
        // scanner is declared before the try so the success message can read its base URL. Any
        // exception from construction or scanning shows an error and returns before that message.
        FormResourceScanner scanner;
        try {
            scanner = new FormResourceScanner(getEnvId());
            scanner.scan(FormResourceScanner.defaultHook(getView()));
        } catch (Exception e) {
            getView().showErrorNotification("同步开发资源失败，" + e.getMessage());
            logger.error("同步开发资源失败", e);
            return;
        }
        getView().showMessage(String.format("同步开发资源成功，开发文件地址为%s", scanner.getSecBaseUrl()));
    }

    private void updateView() {
        long envId = getEnvId();
        SecResourceConfig config = new SecResourceConfig(envId);
        Map<String, String> configs = config.getConfigs();
        String time = configs.get("lastupdatetime");
        // A missing, empty or "0" timestamp is shown as "-". Any other value is formatted by
        // DateUtils.
        final String displayTime = !StringUtils.isEmpty(time) && !"0".equals(time) ? DateUtils.formatTimestamp(time) : "-";

        getModel().setValue(FIELD_UPDATE_TIME, displayTime);
        // The interval field is set to 90 each time; it is not read from the stored configs.
        getModel().setValue(FIELD_INTERVAL, "90");

        getModel().setValue(FIELD_ENABLE, configs.get("enable"));
        getModel().setValue(FIELD_BASE_URL, configs.get("base_url"));

        // 设置自动更新时间等为只读
        getView().setEnable(false, FIELD_UPDATE_TIME, FIELD_INTERVAL, FIELD_BASE_URL);
    }

    private long getEnvId() {
        // The custom parameter must be a String holding a decimal long, or the cast or parseLong
        // throws.
        return Long.parseLong((String) getView().getFormShowParameter().getCustomParams().get("envId"));
    }
}
