/*
 * Holds, in final fields, the details of one call to the cloud platform: target url, whether it is
 * a POST, request headers, and the cname, pid, region and cluster name values, exposed through
 * plain getters.
 */
package kd.bos.mc.upgrade;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * 金蝶云平台(GPaaS)接口调用信息
 */
public class KdCloudOperationInfo {

    private final String url;
    private final boolean post;
    private final Map<String, String> headers;
    private final String cname;
    private final String pid;
    private final String region;
    private final String clusterName;

    /**
     * @param operation 接口名，url 已由其从配置中取得
     */
    public KdCloudOperationInfo(String url, boolean post, Header[] headers, String cname, String pid, String region,
                                String operation, String clusterName) {
        this.url = url;
        this.post = post;
        // Headers are copied into a name-to-value map. When two headers share a name the later one
        // wins, so repeated headers collapse into one entry.
        this.headers = new HashMap<>(headers.length);
        for (Header header : headers) {
            this.headers.put(header.getName(), header.getValue());
        }
        this.cname = cname;
        this.pid = pid;
        this.region = region;
        this.clusterName = clusterName;
    }

    public String getUrl() {
        return url;
    }

    public boolean isPost() {
        return post;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getCname() {
        return cname;
    }

    public String getPid() {
        return pid;
    }

    public String getRegion() {
        return region;
    }

    public String getClusterName() {
        return clusterName;
    }
}
