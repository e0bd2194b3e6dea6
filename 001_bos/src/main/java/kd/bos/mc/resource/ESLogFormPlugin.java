/*
 * Edits an Elasticsearch log-service record. It masks the stored password on load, keeps the urls
 * field in step with host, port and iscluster, and tests the connection both from the toolbar test
 * button and before a save. Both paths go through validate, which checks the fields, builds an
 * encrypted copy of the record and connects through ESHelper. Only the save path writes the
 * encrypted password back to the form's data. A connection failure comes back as ConnectException
 * and is shown as a generic error, while a field error is a plain exception whose message is shown
 * as a tip.
 */
package kd.bos.mc.resource;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.DynamicObjectUtils;
import kd.bos.mc.utils.ESHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class ESLogFormPlugin extends AbstractBasePlugIn {

    private static final String BAR = "tbmain";
    private static final String BUTTON_TEST = "bar_test";

    private static final String FIELD_DISPLAY_PSD = "displaypassword";

    private static final Logger LOGGER = LoggerBuilder.gotLogger(ESLogFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(BAR);
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Both password fields get the same mask, so the real secret is not shown on the page;
        // validate later reloads the stored password when the shown value counts as cipher text.
        getModel().setValue(FIELD_DISPLAY_PSD, "******");
        getModel().setValue("password", "******");
        // Clearing the dirty flag keeps the masking from counting as a user edit.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        DynamicObject data = getModel().getDataEntity();
        boolean isCluster = data.getBoolean("iscluster");
        // A cluster record keeps its comma-separated urls as entered; only a single node has its
        // urls rebuilt, e.g. host "h1" and port 9200 give "h1:9200".
        if (isCluster) {
            return;
        }

        String ip = data.getString("host");
        if (StringUtils.isNotEmpty(ip)) {
            getModel().setValue("urls", ip + ":" + data.get("port"));
            getModel().setDataChanged(false);
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copied record starts without the source record's password.
        getModel().setValue("password", null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        DynamicObject data = getModel().getDataEntity();
        if (!"urls".equals(name)) {
            return;
        }
        String url = data.getString("urls");
        if (StringUtils.isEmpty(url)) {
            return;
        }
        // More than one comma-separated entry marks a cluster, e.g. "h1:9200,h2:9200" sets
        // iscluster true and leaves host and port untouched.
        String[] urls = url.split(",");
        boolean isCluster = urls.length > 1;
        getModel().setValue("iscluster", isCluster);
        if (isCluster) {
            return;
        }
        String[] ipAndPort = ESHelper.getIpAndPort(urls[0]);
        getModel().setValue("host", ipAndPort[0]);
        // With no port part the port falls back to "0". A non-numeric port leaves the port field
        // unchanged, while host has already been updated.
        String port = ipAndPort.length > 1 ? ipAndPort[1] : "0";
        if (!StringUtils.isNumeric(port)) {
            return;
        }
        getModel().setValue("port", Integer.parseInt(port));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (!BUTTON_TEST.equals(key)) {
            return;
        }
        try {
            // Passing false skips the number checks and never writes the password back, so a test
            // leaves the form data as it was.
            String version = validate(getModel().getDataEntity(), false);
            getView().showSuccessNotification(String.format("连接成功。当前ES服务版本：%s。", version));
        } catch (java.net.ConnectException e) {
            getView().showErrorNotification("连接失败，详情请查看操作日志。");
        } catch (Exception e) {
            getView().showTipNotification(e.getMessage());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (!(source instanceof FormOperate) || !"save".equals(((FormOperate) source).getOperateKey())) {
            return;
        }
        DynamicObject data = getModel().getDataEntity();
        // The name is rebuilt on every save from the number and the current milliseconds, e.g.
        // "ES01_" followed by the timestamp, before validation runs.
        data.set("name", data.get("number") + "_" + System.currentTimeMillis());

        try {
            validate(data, true);
        } catch (java.net.ConnectException e) {
            // Any validation or connection failure cancels the save.
            args.setCancel(true);
            getView().showErrorNotification("连接失败，详情请查看操作日志。");
        } catch (Exception e) {
            args.setCancel(true);
            getView().showTipNotification(e.getMessage());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Writes the success log without checking which operation ran.
        DynamicObject data = getModel().getDataEntity();
        String number = data.getString("number");
        Tools.addLog("mc_eslog_entity", "保存", String.format("编号%s,保存成功", number));
    }

    /**
     * Returns the server version reported by ESHelper. When save is true it also runs the number
     * checks and writes the encrypted password into data.
     */
    private static String validate(DynamicObject data, boolean save) throws Exception {
        String number = data.getString("number");
        String username = data.getString("username");
        String password = data.getString(FIELD_DISPLAY_PSD);
        String strategy = data.getString("createstrategy");

        if (save) {
            if (StringUtils.isEmpty(number)) {
                throw new Exception("编码不能为空，请检查。");
            }
            // Only ASCII letters, digits and underscore pass, so "es-01" is rejected.
            if (!number.matches("^[A-Za-z0-9_]+$")) {
                throw new Exception("编码仅包含英文+数字组合，请检查。");
            }
        }
        String urlStr = data.getString("urls");
        if (StringUtils.isEmpty(urlStr)) {
            throw new Exception("地址为空，请检查。");
        }
        String[] urls = urlStr.split(",");
        // Every entry must carry a numeric port from 0 to 65535, and the first bad entry stops the
        // check.
        for (String url : urls) {
            String[] ipAndPort = ESHelper.getIpAndPort(url);
            String ip = ipAndPort[0];
            if (ipAndPort.length < 2) {
                throw new Exception(String.format("地址[%s]未填入端口，请检查。", ip));
            }
            if (!StringUtils.isNumeric(ipAndPort[1])) {
                throw new Exception("端口格式不正确，请检查。");
            }
            int port = Integer.parseInt(ipAndPort[1]);
            if (port > 65535 || port < 0) {
                throw new Exception("端口格式不正确，请检查。");
            }
        }
        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            throw new Exception("用户名或密码为空，请检查。");
        }
        if (StringUtils.isNotEmpty(strategy)) {
            try {
                JSONObject json = JSONObject.parseObject(strategy);
                // A strategy that parses to null is treated like text that cannot be parsed, so
                // both give the same JSON-format message.
                if (Objects.isNull(json)) {
                    throw new Exception();
                }
            } catch (Exception e) {
                throw new Exception("索引创建策略只能为JSON格式，请检查。");
            }
        }
        // The connection is tested on a fresh copy, so the password can be swapped for its
        // encrypted form without touching the form data.
        DynamicObject tar = BusinessDataServiceHelper.newDynamicObject(data.getDataEntityType().getName());
        DynamicObjectUtils.copy(data, tar, Collections.emptySet(), new HashMap<>());
        // 设置加密后的密码
        if (CommonUtils.isCipherText(password)) {
            // When the value is judged to be cipher text, the stored password is read by id. If
            // nothing is found, the copy keeps the value copied from the form.
            String psd = getPsd(data.getLong("id"));
            if (StringUtils.isNotEmpty(psd)) {
                tar.set("password", psd);
            }
        } else {
            tar.set("password", Encrypters.encode(password));
        }

        try {
            ESHelper es = new ESHelper(tar);
            es.test();
            if (save) {
                data.set("password", tar.get("password"));
            }
            return es.getVersion();
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            Tools.addLog("mc_eslog_entity", "测试连接", String.format("连接失败：%s。", e.getMessage()));
            throw new java.net.ConnectException(e.getMessage());
        }
    }

    private static String getPsd(long id) {
        // Reads the saved password from the database; a missing record yields an empty string.
        DynamicObject data = QueryServiceHelper.queryOne("mc_eslog_entity", "id,password", new QFilter[] {new QFilter("id", "=", id)});
        if (Objects.isNull(data)) {
            return StringUtils.getEmpty();
        }
        return data.getString("password");
    }
}
