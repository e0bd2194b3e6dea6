/*
 * Consumes a self-upgrade MQ message and starts the upgrade only once FlowControl reports that the
 * self-restart is complete. If a complete-restart flag is pending, handling ends early: the flag
 * is cleared and the message is acked with no upgrade. Otherwise the Map body becomes an
 * UpgradeParam flagged as from the API. That param is passed, with updateId and statusLogs, to
 * FlowControl.getFlowControl().update.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

public class UpgradeConsumer implements MessageConsumer {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(UpgradeConsumer.class);

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        //重启已完成标识存在时，清除标识并直接确认消息
        if (FlowControl.isIsCompleteRestart()) {
            FlowControl.setIsCompleteRestart(false);
            acker.ack(messageId);
            return;
        }
        LOGGER.info("接收到自升级MQ请求, 等待重启后消费");
        // Polls every 3500 ms until the self-restart flag is set, blocking the consumer thread
        // meanwhile; an interrupt is logged and polling continues.
        while (!FlowControl.isIsCompleteSelfRestart()) {
            try {
                LOGGER.error("未完成重启，MQ重新发送消息");
                Thread.sleep(3500);
                // Checked on every poll, so a restart that finishes during the wait still clears
                // the flag and acks without upgrading.
                if (FlowControl.isIsCompleteRestart()) {
                    FlowControl.setIsCompleteRestart(false);
                    acker.ack(messageId);
                    return;
                }
            } catch (InterruptedException e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        if (!(body instanceof Map)) {
            LOGGER.error("获取自升级信息格式有误，自升级取消");
            acker.ack(messageId);
            return;
        }
        Map<String, Object> upgradeInfo = (Map<String, Object>) body;
        Long envId = (Long) upgradeInfo.get("envId");
        String appIds = (String) upgradeInfo.get("appIds");
        Boolean isRestartEnv = (Boolean) upgradeInfo.get("isRestartEnv");
        String path = (String) upgradeInfo.get("path");
        String datacenterIds = (String) upgradeInfo.get("datacenterIds");
        Long updateId = (Long) upgradeInfo.get("updateId");
        JSONObject statusLogs = (JSONObject) upgradeInfo.get("statusLogs");
        // The ack comes before update is called, so it does not depend on the upgrade's result.
        acker.ack(messageId);
        LOGGER.info(String.format("Ack message. MessageId is %s", messageId));
        UpgradeParam upgradeParam = new UpgradeParam(envId, datacenterIds, path, null);
        upgradeParam.setFromApi(true);
        JSONObject resp = FlowControl.getFlowControl().update(upgradeParam, true, updateId, statusLogs);
        LOGGER.info(String.format("调用升级返回结果: %s", resp));
    }
}
