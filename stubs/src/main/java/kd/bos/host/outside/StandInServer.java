// Host internal: the one HTTP listener (127.0.0.1, port outside.http.port, which mc.cnf names) of the stand-ins for
// outside HTTP servers. Each stand-in adds its routes in registerStandIns(); any other GET sends a file of the
// listener's folder (outside.http.dir), e.g. patches and web-client zips put there.
package kd.bos.host.outside;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInServer {

    private static final Logger LOG = LoggerFactory.getLogger(StandInServer.class);
    /** 端口被占用时（另一宿主在用）等待其释放的时长 */
    private static final long BIND_WAIT_MILLIS = 600_000L;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Path dir;

    public StandInServer(int port, Path dir) throws IOException {
        this.dir = dir;
        server = bind(port);
        server.setExecutor(executor);
        route("/", this::file);
        registerStandIns();
        server.start();
    }

    private void registerStandIns() {
        // 各外部服务替身在此登记路由
        Mservice.register(this);
        MserviceMessages.register();
        MserviceDeploy.register();
        MserviceGray.register();
        LicenseServer.register(this);
        DataOneServer.register(this);
        DataReportServer.register(this);
    }

    private static HttpServer bind(int port) throws IOException {
        long until = System.currentTimeMillis() + BIND_WAIT_MILLIS;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            } catch (BindException e) {
                if (port == 0 || System.currentTimeMillis() > until) {
                    throw e;
                }
                LOG.info("port {} in use, waiting", port);
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    /** 登记一个路由；每次请求出错时答 500 及错误文本 */
    public void route(String pathPrefix, HttpHandler handler) {
        server.createContext(pathPrefix, ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                LOG.error("stand-in {} failed", ex.getRequestURI(), e);
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** 监听目录：GET 可取其中文件 */
    public Path getDir() {
        return dir;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static String body(HttpExchange ex) throws IOException {
        return IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8);
    }

    /** 查询串与表单体（application/x-www-form-urlencoded）中的参数 */
    public static Map<String, String> params(HttpExchange ex, String formBody) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (formBody != null && type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(formBody, params);
        }
        return params;
    }

    private static void parse(String query, Map<String, String> params) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    public static JSONObject json(String body) {
        return body == null || body.trim().isEmpty() ? new JSONObject() : JSON.parseObject(body);
    }

    public static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void file(HttpExchange ex) throws IOException {
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
        Path file = dir.resolve(path.substring(1)).normalize();
        if (!"GET".equals(ex.getRequestMethod()) || !file.startsWith(dir) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
    }
}
