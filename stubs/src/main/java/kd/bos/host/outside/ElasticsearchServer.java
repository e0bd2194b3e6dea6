// Stand-in for an Elasticsearch 7.x node's REST API with security on, at 127.0.0.1:<outside.es.port>: GET / answers
// the node's info (cluster name, node name, its uuid, the version of outside.es.version) to the user
// outside.es.user / outside.es.password (Basic auth); other credentials get 401 with the Basic challenge.
package kd.bos.host.outside;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;

public final class ElasticsearchServer {

    private final HttpServer server;
    private final String version;
    private final String user;
    private final String password;
    private final String clusterUuid = UUID.randomUUID().toString();
    private final String started = Instant.now().toString();

    public ElasticsearchServer(int port, String version, String user, String password) throws IOException {
        this.version = version;
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } finally {
                ex.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"security\" charset=\"UTF-8\"");
            // Wrong credentials get the same "missing authentication credentials" reason as absent
            // ones, whereas a real node answers "unable to authenticate user" for them.
            StandInServer.sendJson(ex, 401, error("security_exception",
                    "missing authentication credentials for REST request [" + path + "]", 401));
            return;
        }
        if (!"/".equals(path) || !"GET".equals(ex.getRequestMethod())) {
            StandInServer.sendJson(ex, 404, error("resource_not_found_exception", "no handler found for uri [" + path + "]", 404));
            return;
        }
        JSONObject v = new JSONObject(true);
        v.put("number", version);
        v.put("build_flavor", "default");
        v.put("build_type", "tar");
        // build_hash and build_date are made from this instance's random uuid and start time,
        // while a real node reports those of its build.
        v.put("build_hash", Integer.toHexString(clusterUuid.hashCode()));
        v.put("build_date", started);
        v.put("build_snapshot", false);
        v.put("minimum_wire_compatibility_version", "6.8.0");
        v.put("minimum_index_compatibility_version", "6.0.0-beta1");
        JSONObject info = new JSONObject(true);
        info.put("name", "mc-es-node");
        info.put("cluster_name", "mc-es");
        info.put("cluster_uuid", clusterUuid);
        info.put("version", v);
        info.put("tagline", "You Know, for Search");
        StandInServer.sendJson(ex, 200, info);
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String given = new String(Base64.getDecoder().decode(header.substring("Basic ".length()).trim()), StandardCharsets.UTF_8);
        return given.equals(user + ":" + password);
    }

    private static JSONObject error(String type, String reason, int status) {
        JSONObject cause = new JSONObject(true);
        cause.put("type", type);
        cause.put("reason", reason);
        JSONObject rs = new JSONObject(true);
        rs.put("error", cause);
        rs.put("status", status);
        return rs;
    }
}
