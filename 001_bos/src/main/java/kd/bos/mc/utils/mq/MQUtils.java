/*
 * Checks that RabbitMQ can be reached by opening one connection from the given config and closing
 * it at once. On failure it raises a KDException with the connect error code.
 */
package kd.bos.mc.utils.mq;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.constant.ErrorCodeConst;
import kd.bos.mc.utils.EnvironmentConfigHelper.MQConfig;
import kd.bos.util.StringUtils;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * MQ(RabbitMQ) 连接测试：认证并打开虚拟主机
 */
public class MQUtils {

    private MQUtils() {
    }

    /**
     * 测试连接，失败时抛出异常
     */
    public static void testConnect(MQConfig config) {
        // An empty IP fails at once, before any network attempt.
        if (StringUtils.isEmpty(config.getIp())) {
            throw new KDException(new ErrorCode(String.valueOf(ErrorCodeConst.ERROR_CONNECT), "MQ连接配置为空"));
        }
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(config.getIp());
        factory.setPort(config.getPort());
        // User, password and virtual host are set only when non-empty; otherwise the client
        // library's defaults stay in effect.
        if (StringUtils.isNotEmpty(config.getUser())) {
            factory.setUsername(config.getUser());
        }
        if (StringUtils.isNotEmpty(config.getPsd())) {
            factory.setPassword(config.getPsd());
        }
        if (StringUtils.isNotEmpty(config.getVhost())) {
            factory.setVirtualHost(config.getVhost());
        }
        // The connection is closed as soon as it opens; opening it at all means authentication and
        // access to the virtual host succeeded.
        try (Connection ignored = factory.newConnection()) {
            // 连接建立即测试通过
        } catch (IOException | TimeoutException e) {
            // Only IOException and TimeoutException are wrapped; the message carries host, port
            // and the root-cause text.
            throw new KDException(e, new ErrorCode(String.valueOf(ErrorCodeConst.ERROR_CONNECT),
                    String.format("MQ[%s:%s]连接失败：%s", config.getIp(), config.getPort(), ExceptionUtils.getRootCauseMessage(e))));
        }
    }
}
