/*
 * Abstract holder for one cluster's upload settings: the patch machine, the warehouse paths and
 * URLs (normal and gray), Nginx and server-root settings, the artifact-repository machine, path
 * and URL, and the RS machine and path. The patch states read the warehouse paths and appStoreUrl
 * from it to build destinations and download URLs. clusterId is fixed at construction. Every other
 * field starts null or false until a subclass or a setter fills it.
 */
package kd.bos.mc.upload;

import kd.bos.mc.mode.Machine;

/**
 * 上传相关的实体信息的获取
 *
 */
public abstract class UploadInfo {
    /**
     * 云环境ID
     */
    private long clusterId;

    /**
     * 集群的域名
     */
    protected String url;

    /**
     * 补丁机器
     */
    protected Machine patchMachine;

    /**
     * 补丁仓库的绝对路径
     */
    protected String patchWarehousePath;

    /**
     * 补丁托管地址
     */
    protected String patchWarehouseUrl;

    /**
     * 灰度补丁仓库的绝对路径
     */
    protected String grayWarehousePath;
    /**
     * 灰度补丁托管地址
     */
    protected String grayWarehouseUrl;

    /**
     * 补丁机是否是WINDOW系统
     */
    protected boolean isWindows;

    /**
     * 是否有nginx服务器
     */
    protected boolean isNginxServer;

    /**
     * nginx服务器地址
     */
    protected String nginxServer;

    /**
     * 服务器根路径
     */
    protected String serverRootPath;

    /**
     * 制品库的机器
     */
    protected Machine appStoreMachine;

    /**
     * 制品库的路径
     */
    protected String appstorePath;

    /**
     * 制品库的url
     */
    protected String appStoreUrl;

    /**
     * RS服务器
     */
    protected Machine rsMachine;

    /**
     * RS服务器 PATCH文件路径
     */
    protected String rsPath;

    /**
     * 构造方法
     *
     * @param clusterId 集群ID
     * @param url       域名
     */
    public UploadInfo(long clusterId, String url) {
        // url is stored as given, and SelfUploadInfo is created with an empty string here through
        // the factory.
        this.clusterId = clusterId;
        this.url = url;
    }

    /**
     * Left to subclasses. This class never calls it, so the machine fields stay null unless a
     * subclass or a setter assigns them.
     */
    public abstract void initMachine();

    public long getClusterId() {
        return clusterId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Machine getPatchMachine() {
        return patchMachine;
    }

    public void setPatchMachine(Machine patchMachine) {
        this.patchMachine = patchMachine;
    }

    /**
     * SingleSepPatchState and ThirdPatchState use this path for non-gray patches, while
     * SpPatchState uses it for all patches.
     */
    public String getPatchWarehousePath() {
        return patchWarehousePath;
    }

    public void setPatchWarehousePath(String patchWarehousePath) {
        this.patchWarehousePath = patchWarehousePath;
    }

    public String getPatchWarehouseUrl() {
        return patchWarehouseUrl;
    }

    public void setPatchWarehouseUrl(String patchWarehouseUrl) {
        this.patchWarehouseUrl = patchWarehouseUrl;
    }

    public boolean isWindows() {
        return isWindows;
    }

    public void setWindows(boolean windows) {
        isWindows = windows;
    }

    public Machine getAppStoreMachine() {
        return appStoreMachine;
    }

    public void setAppStoreMachine(Machine appStoreMachine) {
        this.appStoreMachine = appStoreMachine;
    }

    public String getAppstorePath() {
        return appstorePath;
    }

    public void setAppstorePath(String appstorePath) {
        this.appstorePath = appstorePath;
    }

    /**
     * SpPatchState appends an increment's outputPath directly to this value, so one of the two
     * must supply the joining '/'.
     */
    public String getAppStoreUrl() {
        return appStoreUrl;
    }

    public void setAppStoreUrl(String appStoreUrl) {
        this.appStoreUrl = appStoreUrl;
    }

    public Machine getRsMachine() {
        return rsMachine;
    }

    public void setRsMachine(Machine rsMachine) {
        this.rsMachine = rsMachine;
    }

    public String getRsPath() {
        return rsPath;
    }

    public void setRsPath(String rsPath) {
        this.rsPath = rsPath;
    }

    public boolean isNginxServer() {
        return isNginxServer;
    }

    /**
     * This and the String overload share a name but set different fields, and Java picks between
     * them by argument type. A null literal resolves to the String version because a boolean
     * cannot be null.
     */
    public void setNginxServer(boolean nginxServer) {
        isNginxServer = nginxServer;
    }

    public String getNginxServer() {
        return nginxServer;
    }

    public void setNginxServer(String nginxServer) {
        this.nginxServer = nginxServer;
    }

    public String getServerRootPath() {
        return serverRootPath;
    }

    public void setServerRootPath(String serverRootPath) {
        this.serverRootPath = serverRootPath;
    }

    /**
     * There are no setters for the gray path and URL, so only subclasses or same-package code can
     * assign the protected fields. Otherwise gray uploads read null.
     */
    public String getGrayWarehousePath() {
        return grayWarehousePath;
    }

    public String getGrayWarehouseUrl() {
        return grayWarehouseUrl;
    }
}
