/*
 * Holds one machine's login details as an immutable value, built either field by field or from a
 * stored DynamicObject record.
 */
package kd.bos.mc.mode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 机器信息(mc_machine_entity)，登录密码为加密存储的值
 */
public class Machine {

    private final String name;
    private final String ip;
    private final int port;
    private final String username;
    /**
     * Kept exactly as supplied; this class does not decrypt or check it.
     */
    private final String password;
    private final boolean useKeyFile;
    private final String keyFile;

    /**
     * Maps the record's name, ip, loginuser, loginpassword, usekeyfile and keyfile properties to
     * constructor arguments. Port is read as a string and parsed here, so a missing or non-numeric
     * port throws NumberFormatException before any field is set.
     */
    public Machine(DynamicObject machine) {
        this(machine.getString("name"), machine.getString("ip"), Integer.parseInt(machine.getString("port")),
                machine.getString("loginuser"), machine.getString("loginpassword"),
                machine.getBoolean("usekeyfile"), machine.getString("keyfile"));
    }

    public Machine(String name, String ip, int port, String username, String password, boolean useKeyFile,
                   String keyFile) {
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.username = username;
        this.password = password;
        this.useKeyFile = useKeyFile;
        this.keyFile = keyFile;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isUseKeyFile() {
        return useKeyFile;
    }

    public String getKeyFile() {
        return keyFile;
    }
}
