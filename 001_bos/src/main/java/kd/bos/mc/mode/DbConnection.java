/*
 * Holds one database connection record as a mutable bean, filled through setters and read through
 * getters, with no logic or validation of its own. The single-address fields ip and port sit
 * beside urls and the cluster flag, so callers decide which ones to read; nothing here keeps them
 * consistent.
 */
package kd.bos.mc.mode;

/**
 * 数据库连接信息(mc_dbconnection_entity)
 */
public class DbConnection {

    private Long id;
    private String name;
    // 数据库类型
    private String type;
    private String ip;
    /**
     * A primitive int, so an unset port reads as 0 rather than null.
     */
    private int port;
    // 集群地址，ip:port以逗号分隔
    private String urls;
    private String userName;
    // 加密后的密码
    private String password;
    private String instanceName;
    /**
     * Defaults to false until set; the class does not derive it from how many addresses urls
     * holds.
     */
    private boolean cluster;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUrls() {
        return urls;
    }

    public void setUrls(String urls) {
        this.urls = urls;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }
}
