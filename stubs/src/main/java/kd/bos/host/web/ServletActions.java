// Host internal: the servlet actions of the web front. GET or POST /{action}/{method}.do calls the method
// {method}(HttpServletRequest, HttpServletResponse) of kd.bos.custom.actions.{Action}Action (a new instance per call)
// and answers the text it wrote to the response's writer, e.g. /app/queryMcVersionServlet.do.
package kd.bos.host.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServletActions {

    private static final Logger LOG = LoggerFactory.getLogger(ServletActions.class);
    private static final String PACKAGE = "kd.bos.custom.actions.";

    private ServletActions() {
    }

    /** 路径是否为 Servlet 动作（以 .do 结尾） */
    public static boolean isAction(String path) {
        return path.endsWith(".do");
    }

    public static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] parts = path.substring(1, path.length() - ".do".length()).split("/");
        Method method = null;
        if (parts.length == 2 && parts[0].matches("[A-Za-z0-9_]+")) {
            try {
                Class<?> c = Class.forName(PACKAGE + Character.toUpperCase(parts[0].charAt(0)) + parts[0].substring(1) + "Action");
                method = c.getMethod(parts[1], HttpServletRequest.class, HttpServletResponse.class);
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                // 无此动作
            }
        }
        if (method == null) {
            HostServer.send(ex, 404, "text/plain; charset=utf-8", ("no such action: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(body, StandardCharsets.UTF_8));
        HttpServletRequest request = proxy(HttpServletRequest.class, null);
        HttpServletResponse response = proxy(HttpServletResponse.class, writer);
        try {
            method.invoke(method.getDeclaringClass().getDeclaredConstructor().newInstance(), request, response);
        } catch (Exception e) {
            LOG.error("action {} failed", path, e);
            HostServer.send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        writer.flush();
        HostServer.send(ex, 200, "text/plain; charset=utf-8", body.toByteArray());
    }

    /** 请求与响应：只答动作调用的成员（响应的 getWriter） */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, PrintWriter writer) {
        // Each method except the response's getWriter throws UnsupportedOperationException, unlike
        // a servlet container's request and response, which answer every call; an action that
        // reads a parameter or header, or sets a status or content type, fails here with a 500.
        return (T) Proxy.newProxyInstance(ServletActions.class.getClassLoader(), new Class[]{type}, (p, m, args) -> {
            if (writer != null && "getWriter".equals(m.getName())) {
                return writer;
            }
            throw new UnsupportedOperationException(type.getSimpleName() + "." + m.getName());
        });
    }
}
