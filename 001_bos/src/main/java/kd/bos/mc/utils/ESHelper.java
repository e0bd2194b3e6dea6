/*
 * Connects to an Elasticsearch server or cluster described by a platform data object and checks
 * that it answers. The constructor copies the host, port, credentials, scheme and a
 * comma-separated URL list, and decrypts the password. test() builds a high-level REST client from
 * those fields, calls the server info endpoint, records the reported version and closes the
 * client. getVersion returns a value only after a successful test(), and each test() opens and
 * closes its own client, so no connection is held between calls.
 */
package kd.bos.mc.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.util.StringUtils;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.Version;
import org.elasticsearch.action.main.MainResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

/**
 * @description ES客户端
 */
public class ESHelper {
    private String ip;
    private int port;
    private String username;
    private String psd;
    private String protocol;
    /**
     * Comma-separated node list, read only when isCluster is true; ip and port are ignored in that
     * case.
     */
    private String url;
    private boolean isCluster;
    // es version
    private Version version;

    /**
     * Millisecond defaults, used when the matching JVM system property is absent or not an
     * integer.
     */
    private static final int CONNECT_TIMEOUT_DEFAULT = 30000;
    private static final int SOCKET_TIMEOUT_DEFAULT = 60000;
    /**
     * Names of JVM system properties that override the two timeouts.
     */
    private static final String KEY_CONNECT_TIMEOUT = "elasticsearch.server.connectTimeOut";
    private static final String KEY_SOCKET_TIMEOUT = "elasticsearch.server.socketTimeOut";


    private ESHelper() {
    }

    public ESHelper(DynamicObject es) {
        this.ip = es.getString("host");
        this.port = es.getInt("port");
        this.username = es.getString("username");
        // The stored password is encrypted; it is decoded once here and kept in plain form for the
        // credentials provider.
        this.psd = Encrypters.decode(es.getString("password"));
        this.protocol = es.getString("schema");
        this.url = es.getString("urls");
        this.isCluster = es.getBoolean("iscluster");
    }

    public String getVersion() {
        // Stays empty until test() has succeeded at least once.
        if (Objects.isNull(version)) {
            return StringUtils.getEmpty();
        }
        return version.toString();
    }


    /**
     * 获取http主机地址实例集合
     *
     * @return HttpHost[]
     */
    private HttpHost[] getHosts() {
        List<HttpHost> hosts =  new ArrayList<>(3);
        if (isCluster) {
            String[] urls = url.split(",");
            for (String s : urls) {
                String[] ipAndPort = getIpAndPort(s);
                if (ipAndPort.length > 1 && StringUtils.isNumeric(ipAndPort[1])) {
                    String ip = ipAndPort[0];
                    int port = Integer.parseInt(ipAndPort[1]);
                    hosts.add(new HttpHost(ip,port,protocol));
                }
            }
        } else {
            // Non-cluster mode always yields exactly one host.
            hosts.add(new HttpHost(this.ip,this.port,protocol));
        }
        return hosts.toArray(new HttpHost[0]);
    }

    public  void test() throws Exception {
        RestHighLevelClient client = createRestHighLevelClient();
        try {
            // Connection, timeout or authentication problems surface as exceptions from info(),
            // and the finally block still closes the client.
            MainResponse info = client.info(RequestOptions.DEFAULT);
            if (Objects.isNull(info)) {
                throw new Exception("未返回服务端信息");
            }
            this.version = info.getVersion();
        } finally {
            client.close();
        }
    }

    /**
     * 创建RestHighLevelClient
     *
     * @return RestHighLevelClient
     */
    private RestHighLevelClient createRestHighLevelClient() {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY offers the same credentials to every host in the list.
        credentialsProvider.setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(username, psd));
        return new RestHighLevelClient(RestClient
                .builder(getHosts())
                .setHttpClientConfigCallback(httpClientBuilder -> {
                    httpClientBuilder.disableAuthCaching();
                    return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                }).setRequestConfigCallback(requestConfigBuilder -> requestConfigBuilder.setConnectTimeout(getConnectTimeout())
                        .setSocketTimeout(getSocketTimeout())));
    }

    /**
     * 连接超时时间，默认30s
     */
    private static int getConnectTimeout() {
        // Integer.getInteger returns the default when the property is unset or cannot be parsed,
        // e.g. no property gives 30000 ms.
        return Integer.getInteger(KEY_CONNECT_TIMEOUT,
                CONNECT_TIMEOUT_DEFAULT);
    }

    private static int getSocketTimeout() {
        return Integer.getInteger(KEY_SOCKET_TIMEOUT,
                SOCKET_TIMEOUT_DEFAULT);
    }

    /**
     * 去除冗余信息
     *
     * @param url url
     * @return String
     */
    public static String[] getIpAndPort(String url) {
        return url.replaceAll("(file|http|https):[\\\\/]+", StringUtils.getEmpty())
                .replace("/", StringUtils.getEmpty())
                .split(":");
    }


}
