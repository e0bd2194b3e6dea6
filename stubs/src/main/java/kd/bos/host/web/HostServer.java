// Host internal: the web front, an HTTP server on 127.0.0.1. Routes: POST /kapi/app/mc/{Class} runs that API plug-in
// (kd.bos.mc.api.service[.gray|.bluegreen]) as the signed-in user and answers its ApiResult as JSON;
// GET /tempfile/download.do?id=... sends a temporary file; GET /{page} sends a static page of the program from the class path;
// /{action}/{method}.do runs a servlet action (ServletActions).
// Other routes are added with route(prefix, handler).
package kd.bos.host.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostServer {

    private static final Logger LOG = LoggerFactory.getLogger(HostServer.class);
    private static final String API_PREFIX = "/kapi/app/mc/";
    private static final String[] API_PACKAGES = {"kd.bos.mc.api.service", "kd.bos.mc.api.service.gray",
            "kd.bos.mc.api.service.bluegreen"};
    private static final Map<String, String> PAGE_TYPES = new HashMap<>();

    static {
        PAGE_TYPES.put("html", "text/html; charset=utf-8");
        PAGE_TYPES.put("htm", "text/html; charset=utf-8");
        PAGE_TYPES.put("js", "application/javascript; charset=utf-8");
        PAGE_TYPES.put("css", "text/css; charset=utf-8");
        PAGE_TYPES.put("png", "image/png");
        PAGE_TYPES.put("jpg", "image/jpeg");
        PAGE_TYPES.put("gif", "image/gif");
        PAGE_TYPES.put("svg", "image/svg+xml");
        PAGE_TYPES.put("ico", "image/x-icon");
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public HostServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(executor);
        route(API_PREFIX, this::api);
        route("/tempfile/download.do", this::download);
        route("/", this::page);
    }

    public void route(String pathPrefix, HttpHandler h) {
        server.createContext(pathPrefix, h);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        // 键一律写为字符串（页面参数中可有数字键），保证是合法的 JSON
        send(ex, status, "application/json; charset=utf-8",
                JSON.toJSONString(body, SerializerFeature.WriteNonStringKeyAsString).getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject error(int code, String message) {
        JSONObject rs = new JSONObject();
        rs.put("errorCode", String.valueOf(code));
        rs.put("message", message);
        return rs;
    }

    private void api(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                sendJson(ex, 405, error(405, "POST only"));
                return;
            }
            if (HostSession.begin(ex) == null) {
                sendJson(ex, 401, error(401, "not signed in: name an mc_user in header " + HostSession.USER_HEADER));
                return;
            }
            Class<?> apiClass = findApi(ex.getRequestURI().getPath().substring(API_PREFIX.length()));
            if (apiClass == null) {
                sendJson(ex, 404, error(404, "no such API: " + ex.getRequestURI().getPath()));
                return;
            }
            String body = IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8);
            Map<String, Object> params = body.trim().isEmpty() ? new HashMap<>() : plain(JSON.parseObject(body));
            IBillWebApiPlugin plugin = (IBillWebApiPlugin) apiClass.newInstance();
            sendJson(ex, 200, plugin.doCustomService(params));
        } catch (KDException e) {
            // 接口抛出的业务异常：答以其自身的错误码与消息
            LOG.error("API {} failed", ex.getRequestURI(), e);
            JSONObject rs = new JSONObject();
            rs.put("errorCode", e.getErrorCode().getCode());
            rs.put("message", e.getMessage());
            sendJson(ex, 200, rs);
        } catch (Exception | Error e) {
            LOG.error("API {} failed", ex.getRequestURI(), e);
            sendJson(ex, 500, error(500, String.valueOf(e)));
        } finally {
            HostSession.end();
        }
    }

    /** 平台交给接口的参数是 java.util 的 Map 与 List（HashMap、ArrayList），不是 JSON 对象 */
    @SuppressWarnings("unchecked")
    private static <T> T plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            ((Map<String, Object>) value).forEach((k, v) -> map.put(k, plain(v)));
            return (T) map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<Object>) value).forEach(v -> list.add(plain(v)));
            return (T) list;
        }
        return (T) value;
    }

    private static Class<?> findApi(String name) {
        if (!name.matches("[A-Za-z0-9_]+")) {
            return null;
        }
        for (String pkg : API_PACKAGES) {
            try {
                Class<?> c = Class.forName(pkg + "." + name);
                if (IBillWebApiPlugin.class.isAssignableFrom(c)) {
                    return c;
                }
            } catch (ClassNotFoundException ignored) {
                // 继续在下一个包中查找
            }
        }
        return null;
    }

    private void download(HttpExchange ex) throws IOException {
        File file = CacheFactory.getCommonCacheFactory().getTempFileCache().getFile(ex.getRequestURI().toString());
        if (file == null) {
            sendJson(ex, 404, error(404, "temporary file not found or expired"));
            return;
        }
        ex.getResponseHeaders().set("Content-Disposition",
                "attachment; filename*=UTF-8''" + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20"));
        send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private void page(HttpExchange ex) throws IOException {
        if (ServletActions.isAction(ex.getRequestURI().getPath())) {
            ServletActions.handle(ex);
            return;
        }
        String name = ex.getRequestURI().getPath().substring(1);
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : PAGE_TYPES.get(name.substring(dot + 1).toLowerCase());
        URL resource = type == null || name.contains("..") || !"GET".equals(ex.getRequestMethod()) ? null
                : HostServer.class.getClassLoader().getResource(name);
        if (resource == null) {
            sendJson(ex, 404, error(404, "not found: " + ex.getRequestURI().getPath()));
            return;
        }
        try (InputStream in = resource.openStream()) {
            send(ex, 200, type, IOUtils.toByteArray(in));
        }
    }
}
