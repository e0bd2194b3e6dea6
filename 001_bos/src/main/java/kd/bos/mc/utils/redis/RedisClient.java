package kd.bos.mc.utils.redis;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.constant.ErrorCodeConst;
import kd.bos.util.StringUtils;

/**
 * Redis 连接测试客户端(RESP 协议)
 * 连接串见 RedisConnectionComposer，也支持不带模式前缀的 ip:port[/密码]
 */
public class RedisClient implements AutoCloseable {

    private static final int TIMEOUT = 5000;

    private String mode = "redis";
    private String[] hosts = new String[0];
    private String password;
    private String masterName;

    private Socket socket;
    private DataInputStream in;
    private OutputStream out;

    public RedisClient(String connection) {
        if (StringUtils.isEmpty(connection)) {
            return;
        }
        String conn = connection.trim();
        for (String prefix : new String[]{"redis", "cluster", "sentinel"}) {
            if (conn.startsWith(prefix + ":")) {
                mode = prefix;
                conn = conn.substring(prefix.length() + 1);
                break;
            }
        }
        int slash = conn.indexOf('/');
        String rest = slash < 0 ? "" : conn.substring(slash + 1);
        hosts = (slash < 0 ? conn : conn.substring(0, slash)).split("[,;]");
        if (rest.startsWith("?")) {
            for (String pair : rest.substring(1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = pair.substring(0, eq);
                if ("password".equals(key)) {
                    password = pair.substring(eq + 1);
                } else if ("mastername".equals(key)) {
                    masterName = pair.substring(eq + 1);
                }
            }
        } else {
            password = rest;
        }
        if (StringUtils.isNotEmpty(password) && Encrypters.isEncrypted(password)) {
            password = Encrypters.decode(password);
        }
    }

    /**
     * 测试连接(认证并 PING)，失败时抛出异常
     */
    public void test() {
        if (hosts.length == 0 || StringUtils.isEmpty(hosts[0])) {
            throw error("Redis连接配置为空", null);
        }
        IOException last = null;
        for (String host : hosts) {
            try {
                ping("sentinel".equals(mode) ? getMaster(host) : host);
                return;
            } catch (IOException e) {
                last = e;
            }
        }
        throw error(String.format("Redis[%s]连接失败：%s", String.join(",", hosts), last.getMessage()), last);
    }

    private String getMaster(String sentinel) throws IOException {
        open(sentinel);
        Object reply = command("SENTINEL", "get-master-addr-by-name", masterName);
        if (!(reply instanceof List) || ((List<?>) reply).size() < 2) {
            throw new IOException(String.format("哨兵%s中不存在主节点%s", sentinel, masterName));
        }
        List<?> addr = (List<?>) reply;
        return addr.get(0) + ":" + addr.get(1);
    }

    private void ping(String host) throws IOException {
        open(host);
        if (StringUtils.isNotEmpty(password)) {
            command("AUTH", password);
        }
        Object reply = command("PING");
        if (!"PONG".equals(reply)) {
            throw new IOException("PING返回：" + reply);
        }
    }

    private void open(String host) throws IOException {
        close();
        int index = host.lastIndexOf(':');
        if (index < 0) {
            throw new IOException("地址格式错误(ip:port)：" + host);
        }
        socket = new Socket();
        socket.connect(new InetSocketAddress(host.substring(0, index).trim(),
                Integer.parseInt(host.substring(index + 1).trim())), TIMEOUT);
        socket.setSoTimeout(TIMEOUT);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = socket.getOutputStream();
    }

    private Object command(String... args) throws IOException {
        StringBuilder cmd = new StringBuilder("*").append(args.length).append("\r\n");
        for (String arg : args) {
            cmd.append('$').append(arg.getBytes(StandardCharsets.UTF_8).length).append("\r\n").append(arg).append("\r\n");
        }
        out.write(cmd.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
        return read();
    }

    private Object read() throws IOException {
        int type = in.read();
        String line = readLine();
        switch (type) {
            case '+':
                return line;
            case '-':
                throw new IOException(line);
            case ':':
                return Long.parseLong(line);
            case '$': {
                int length = Integer.parseInt(line);
                if (length < 0) {
                    return null;
                }
                byte[] bytes = new byte[length];
                in.readFully(bytes);
                readLine();
                return new String(bytes, StandardCharsets.UTF_8);
            }
            case '*': {
                int size = Integer.parseInt(line);
                if (size < 0) {
                    return null;
                }
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(read());
                }
                return list;
            }
            default:
                throw new IOException("无法识别的Redis响应");
        }
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                throw new IOException("连接已关闭");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private static KDException error(String message, Throwable cause) {
        ErrorCode code = new ErrorCode(String.valueOf(ErrorCodeConst.ERROR_CONNECT), message);
        return cause == null ? new KDException(code) : new KDException(cause, code);
    }

    @Override
    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // 关闭测试连接失败无需处理
            }
            socket = null;
        }
    }
}
