/*
 * Builds the request URL that asks the deploy service to run its after-deploy step for one package
 * version. Package name, version and ISV are fixed at construction; the app group and gray flag
 * are optional and are only included if the group is set before getUrl is called.
 */
package kd.bos.mc.core.api.option;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.mc.core.api.model.ApiOption;
import kd.bos.util.StringUtils;

public class RebuildOption implements Option {

    /**
     * Appended straight to the base URL, so that URL has to end with a path separator.
     */
    public static final String API = "api/mc/deploy/afterDeploy.do?";

    private final String pkName;
    private final String ver;
    private final String isv;
    private String appGroup;
    private Boolean allAppGray;

    public RebuildOption(String pkName, String ver, String isv) {

        this.pkName = pkName;
        this.ver = ver;
        this.isv = isv;
    }

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    public void setAllAppGray(Boolean allAppGray) {
        this.allAppGray = allAppGray;
    }

    @Override
    public String getUrl(ApiOption option)
            throws UnsupportedEncodingException {

        // Example: pkName=a, ver=1, isv=x gives {"pkName":"a","ver":"1","isv":"x"}; with appGroup
        // g, allAppGray is added as a quoted string, "null" if never set.
        String params = "{\"pkName\":\"" + pkName + "\",\"ver\":\"" + ver + "\",\"isv\":\"" + isv + "\"}";

        if (StringUtils.isNotEmpty(appGroup)) {
            // 存在应用分组：附加分组信息 + 是否所有应用全量标识
            params = "{\"pkName\":\"" + pkName + "\",\"ver\":\"" + ver + "\",\"isv\":\"" + isv + "\",\"appGroup\":\"" + appGroup + "\",\"allAppGray\":\"" + allAppGray + "\"}";
        }

        // type=u sets this call apart from the status query's type=s; the JSON is URL-encoded as
        // UTF-8 so braces and quotes survive in the query.
        return option.mserviceUrl() + API + "type=u&" + "params=" + URLEncoder.encode(params, StandardCharsets.UTF_8.name());
    }

    @Override
    public String toString() {
        return "RebuildOption{" +
                "pkName='" + pkName + '\'' +
                ", ver='" + ver + '\'' +
                ", isv='" + isv + '\'' +
                ", appGroup='" + appGroup + '\'' +
                ", allAppGray=" + allAppGray +
                '}';
    }
}
