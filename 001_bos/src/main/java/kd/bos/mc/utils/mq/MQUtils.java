package kd.bos.mc.utils.mq;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.constant.ErrorCodeConst;
import kd.bos.mc.utils.EnvironmentConfigHelper.MQConfig;
import kd.bos.util.StringUtils;

/**
 * MQ 连接测试：RabbitMQ 按 AMQP 0-9-1 握手(认证并打开虚拟主机)，其他类型测试端口连通
 */
public class MQUtils {

    private static final int TIMEOUT = 5000;
    private static final int FRAME_METHOD = 1;
    private static final int FRAME_HEARTBEAT = 8;
    private static final int FRAME_END = 0xCE;
    private static final int CLASS_CONNECTION = 10;

    private MQUtils() {
    }

    /**
     * 测试连接，失败时抛出异常
     */
    public static void testConnect(MQConfig config) {
        if (StringUtils.isEmpty(config.getIp()) || config.getPort() <= 0) {
            throw error("MQ连接配置为空", null);
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(config.getIp(), config.getPort()), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            if (MQConfig.RABBIT_MQ.equalsIgnoreCase(config.getType())) {
                handshake(config, new DataInputStream(new BufferedInputStream(socket.getInputStream())),
                        new DataOutputStream(socket.getOutputStream()));
            }
        } catch (IOException e) {
            throw error(String.format("MQ[%s:%s]连接失败：%s", config.getIp(), config.getPort(), e.getMessage()), e);
        }
    }

    private static void handshake(MQConfig config, DataInputStream in, DataOutputStream out) throws IOException {
        out.write(new byte[]{'A', 'M', 'Q', 'P', 0, 0, 9, 1});
        out.flush();
        // Connection.Start
        expect(in, 10);

        String user = StringUtils.isEmpty(config.getUser()) ? "" : config.getUser();
        String psd = StringUtils.isEmpty(config.getPsd()) ? "" : config.getPsd();
        MethodWriter startOk = new MethodWriter(11);
        startOk.data.writeInt(0);
        startOk.shortString("PLAIN");
        startOk.longString("\0" + user + "\0" + psd);
        startOk.shortString("en_US");
        startOk.send(out);

        // Connection.Tune，认证失败时服务端关闭连接
        DataInputStream tune = expect(in, 30);
        MethodWriter tuneOk = new MethodWriter(31);
        tuneOk.data.writeShort(tune.readUnsignedShort());
        tuneOk.data.writeInt(tune.readInt());
        tuneOk.data.writeShort(0);
        tuneOk.send(out);

        String vhost = StringUtils.isEmpty(config.getVhost()) ? "/" : config.getVhost();
        MethodWriter open = new MethodWriter(40);
        open.shortString(vhost);
        open.shortString("");
        open.data.writeByte(0);
        open.send(out);
        // Connection.Open-Ok
        expect(in, 41);

        MethodWriter close = new MethodWriter(50);
        close.data.writeShort(200);
        close.shortString("OK");
        close.data.writeShort(0);
        close.data.writeShort(0);
        close.send(out);
        expect(in, 51);
    }

    /**
     * 读取 connection 类的方法帧，返回参数部分
     */
    private static DataInputStream expect(DataInputStream in, int methodId) throws IOException {
        while (true) {
            int type;
            byte[] payload;
            try {
                type = in.readUnsignedByte();
                in.readUnsignedShort();
                payload = new byte[in.readInt()];
                in.readFully(payload);
                if (in.readUnsignedByte() != FRAME_END) {
                    throw new IOException("AMQP帧格式错误");
                }
            } catch (EOFException e) {
                throw new IOException("服务端关闭了连接，请检查用户名、密码", e);
            }
            if (type == FRAME_HEARTBEAT) {
                continue;
            }
            DataInputStream args = new DataInputStream(new ByteArrayInputStream(payload));
            int classId = args.readUnsignedShort();
            int method = args.readUnsignedShort();
            if (type == FRAME_METHOD && classId == CLASS_CONNECTION && method == 50) {
                int code = args.readUnsignedShort();
                byte[] text = new byte[args.readUnsignedByte()];
                args.readFully(text);
                throw new IOException(code + " " + new String(text, StandardCharsets.UTF_8));
            }
            if (type != FRAME_METHOD || classId != CLASS_CONNECTION || method != methodId) {
                throw new IOException(String.format("AMQP响应不符合预期(%s,%s)", classId, method));
            }
            return args;
        }
    }

    private static KDException error(String message, Throwable cause) {
        ErrorCode code = new ErrorCode(String.valueOf(ErrorCodeConst.ERROR_CONNECT), message);
        return cause == null ? new KDException(code) : new KDException(cause, code);
    }

    /**
     * connection 类方法帧(通道0)
     */
    private static class MethodWriter {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream data = new DataOutputStream(bytes);

        MethodWriter(int methodId) throws IOException {
            data.writeShort(CLASS_CONNECTION);
            data.writeShort(methodId);
        }

        void shortString(String s) throws IOException {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            data.writeByte(b.length);
            data.write(b);
        }

        void longString(String s) throws IOException {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            data.writeInt(b.length);
            data.write(b);
        }

        void send(DataOutputStream out) throws IOException {
            out.writeByte(FRAME_METHOD);
            out.writeShort(0);
            out.writeInt(bytes.size());
            out.write(bytes.toByteArray());
            out.writeByte(FRAME_END);
            out.flush();
        }
    }
}
