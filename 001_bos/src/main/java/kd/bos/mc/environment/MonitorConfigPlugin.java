/*
 * Dialog plugin for monitoring connection settings: address, user name, password, retry times and
 * interval. Before binding, the fields are filled from JSON in the custom parameter
 * "monitorConfig". The test button and the confirm operation run the same connection check.
 * Confirm returns the settings as JSON to the parent form and closes only when the check passes,
 * and cancels the operation otherwise.
 */
package kd.bos.mc.environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.encrypt.Encrypters;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.monitor.Monitor;
import kd.bos.util.StringUtils;

/**
 * 监控配置插件
 **/
public class MonitorConfigPlugin extends AbstractFormPlugin {

    /**
     * 测试连接
     */
    private static final String BTN_TEST_CONNECT = "test_connect";
    /**
     * 用户名
     */
    private static final String FIELD_USERNAME = "username";
    /**
     * 密码
     */
    private static final String FIELD_PASS = "pass";
    /**
     * 地址
     */
    private static final String FIELD_URL = "url";
    /**
     * 次数
     */
    private static final String FIELD_RETRY_TIMES = "retrytimes";
    /**
     * 时间间隔
     */
    private static final String FIELD_INTERVAL = "interval";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_TEST_CONNECT);
    }

    @Override
    public void beforeBindData(EventObject e) {
        initView();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button btn = (Button) evt.getSource();
        String key = btn.getKey();
        if (BTN_TEST_CONNECT.equals(key)) {
            testConnect();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // Only a Donothing operation with key "confirm" is intercepted; other operations continue
        // unchanged.
        if (source instanceof Donothing) {
            Donothing bs = (Donothing) source;
            String operateKey = bs.getOperateKey();
            if (operateKey.equals("confirm")) {
                if (testConnect()) {
                    // 返回数据
                    getView().returnDataToParent(toJSONString());
                    getView().close();
                } else {
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Fails with an error notice when isConnectable throws or when the platform is not running
     * inside a container. Only when both checks pass does it show success and return true.
     */
    private boolean testConnect() {
        String user = (String) getModel().getValue(FIELD_USERNAME);
        String pass = (String) getModel().getValue(FIELD_PASS);
        String url = (String) getModel().getValue(FIELD_URL);
        Monitor monitor = new Monitor(url, user, pass);
        try {
            monitor.isConnectable();
        } catch (Exception e) {
            getView().showErrorNotification("测试链接异常，" + e.getMessage() + "。");
            return false;
        }
        if (!monitor.isRunningInsideContainer()) {
            getView().showErrorNotification("测试链接异常，当前苍穹环境未运行在容器下，不可使用此功能。");
            return false;
        }
        getView().showSuccessNotification("测试连接成功。");
        return true;
    }

    private String toJSONString() {
        JSONObject object = new JSONObject();
        object.put(FIELD_USERNAME, getModel().getValue(FIELD_USERNAME));
        String pass = (String) getModel().getValue(FIELD_PASS);
        // The password is encoded unless it already looks encrypted, so a value loaded from an
        // earlier config is not encoded twice.
        if (!Encrypters.isEncrypted(pass)) {
            pass = Encrypters.encode(pass);
        }
        object.put(FIELD_PASS, pass);
        object.put(FIELD_URL, getModel().getValue(FIELD_URL));
        object.put(FIELD_INTERVAL, getModel().getValue(FIELD_INTERVAL));
        object.put(FIELD_RETRY_TIMES, getModel().getValue(FIELD_RETRY_TIMES));
        return object.toJSONString();
    }

    private void initView() {
        String monitorConfig = (String) getView().getFormShowParameter().getCustomParam("monitorConfig");
        // With no config passed in, the fields keep the form's own defaults.
        if (StringUtils.isEmpty(monitorConfig)) {
            return;
        }
        JSONObject object = JSON.parseObject(monitorConfig);
        getModel().setValue(FIELD_USERNAME, object.get(FIELD_USERNAME));
        getModel().setValue(FIELD_PASS, object.get(FIELD_PASS));
        getModel().setValue(FIELD_URL, object.get(FIELD_URL));
        // A missing interval or retrytimes key falls back to 10. For example, input holding only
        // "url" yields interval 10 and retry times 10.
        int interval = object.getInteger(FIELD_INTERVAL) == null ? 10 : object.getInteger(FIELD_INTERVAL);
        getModel().setValue(FIELD_INTERVAL, interval);
        int retryTimes = object.getInteger(FIELD_RETRY_TIMES) == null ? 10 : object.getInteger(FIELD_RETRY_TIMES);
        getModel().setValue(FIELD_RETRY_TIMES, retryTimes);
    }
}
