/*
 * Loads one environment's app store and static resource settings at construction and derives from
 * them where development resources live. The development base path and URL are made by replacing
 * the last segment of the app store path or URL with BASE_DIR. The relative-path helpers strip the
 * scheme and host from the app store URL. The path getters turn backslashes into slashes.
 */
package kd.bos.mc.sec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 文件同步参数
 *
 */
public class SecSyncParams {

    /**
     * 开发资源文件根路径
     */
    public static final String BASE_DIR = "dev_env";

    private final long envId;

    private Machine appStore;

    private Machine staticResource;

    private String appStorePath;

    private String appStoreUrl;

    private String staticResourcePath;

    private String secBasePath;

    private String secBaseUrl;

    public SecSyncParams(long envId) {
        this.envId = envId;
        // Every field except envId is filled here, so a constructed object is fully loaded. The
        // environment record for envId is expected to exist, because init uses it without a check.
        init();
    }

    public long getEnvId() {
        return envId;
    }

    /**
     * 返回应用商店目录
     */
    public String getAppStorePath() {
        return appStorePath.replace("\\", "/");
    }

    /**
     * 返回应用商店地址
     *
     * @return 应用商店地址
     */
    public String getAppStoreUrl() {
        return appStoreUrl;
    }

    /**
     * 返回静态资源服务目录
     */
    public String getStaticResourcePath() {
        return staticResourcePath.replace("\\", "/");
    }

    public Machine getAppStore() {
        return appStore;
    }

    public Machine getStaticResource() {
        return staticResource;
    }

    /**
     * 返回开发服务器目录
     */
    public String getSecBasePath() {
        return secBasePath.replace("\\", "/");
    }

    /**
     * 返回开发服务器地址
     */
    public String getSecBaseUrl() {
        return secBaseUrl;
    }

    /**
     * 返回开发服务器web目录地址
     */
    public String getSecWebAppPath() {
        // secBasePath always ends with "/", so "/data/dev_env/" becomes "/data/dev_env/webapp/".
        return secBasePath.replace("\\", "/") + "webapp/";
    }

    /**
     * 替换为相对路径的应用商店目录地址
     *
     * @return 去掉协议和主机后的应用商店路径，没有路径时返回 /
     */
    public String getAppStoreRelativePath() {
        String appStoreUrl = getAppStoreUrl();
        String str = appStoreUrl.replaceAll("http://|https://", StringUtils.getEmpty());
        String[] split = str.split("/");
        if (split.length > 1) {
            split[0] = StringUtils.getEmpty();
            return String.join("/", split);
        }
        return "/";
    }

    /**
     * 静态服务修改路径
     *
     * @return 开发资源根目录下 webapp 的相对路径
     */
    public String getWebappRelativePath() {
        String prefix = "/";
        String appStoreUrl = getAppStoreUrl();
        String str = appStoreUrl.replaceAll("http://|https://", StringUtils.getEmpty());
        String[] split = str.split("/");
        // Same trace as getAppStoreRelativePath, but the last segment becomes BASE_DIR, so the
        // example gives "/ierp/dev_env/webapp". A URL with no path gives "/webapp".
        if (split.length > 1) {
            split[0] = StringUtils.getEmpty();
            split[split.length - 1] = BASE_DIR;
            prefix = String.join("/", split) + "/";
        }
        return prefix + "webapp";
    }

    private void init() {
        String props = String.join(",",
                "path",
                "appstoremachine",
                "url",
                "static_rs_machine",
                "static_rs_path");
        DynamicObject object = BusinessDataServiceHelper.loadSingle(
                "mc_environment_entity",
                props,
                new QFilter[]{new QFilter("id", "=", envId)});

        DynamicObject appStoreObject = object.getDynamicObject("appstoremachine");
        DynamicObject staticResourceObject = object.getDynamicObject("static_rs_machine");
        appStore = new Machine(appStoreObject);
        staticResource = new Machine(staticResourceObject);
        appStorePath = CommonUtils.getDirPath(object.getString("path"));
        appStoreUrl = object.getString("url");
        staticResourcePath = CommonUtils.getDirPath(object.getString("static_rs_path"));
        // The base path and URL are derived from the fields just set, so they must come after
        // them.
        secBasePath = initBasePath(appStorePath);
        secBaseUrl = initBaseUrl(appStoreUrl);
    }

    private String initBasePath(String appStorePath) {
        // String.split drops trailing empty strings, so a trailing slash makes no difference:
        // "/data/appstore/" and "/data/appstore" both become "/data/dev_env/".
        String[] split = appStorePath.replaceAll("\\\\", "/").split("/");
        split[split.length - 1] = BASE_DIR;
        return String.join("/", split) + "/";
    }

    private String initBaseUrl(String appStoreUrl) {
        String[] split = appStoreUrl.split("/");
        split[split.length - 1] = BASE_DIR;
        return String.join("/", split) + "/";
    }
}
