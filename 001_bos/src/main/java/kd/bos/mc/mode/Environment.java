/*
 * Holds the settings of one environment as a mutable bean: id, number, name and version, zkurl,
 * zkrootpath and service_url, product and cluster version maps, access details for the appstore
 * and static_rs machines, kdcloud_* values, green and BG cluster markers and an attached Monitor.
 * Eight values can be given through the full constructor, and everything else is filled in through
 * setters; accessors neither validate nor convert. Each machine is described twice, once as flat
 * fields and once as a Machine object, and the class keeps no link between the two forms.
 */
package kd.bos.mc.mode;

import java.util.HashMap;

import kd.bos.mc.monitor.Monitor;

public class Environment {
	/**
	 * Sets only the eight listed values; the version maps start empty, ports start at 0, the other
	 * flags are false and the remaining references are null.
	 */
	public Environment(Long id,String envNumber, String name,String version, String zkurl,String zkrootpath,String service_url,boolean isusekdcloud){
        this.id = id;
        this.envNumber=envNumber;
        this.name=name;
        this.version=version;
        this.zkurl=zkurl;
        this.zkrootpath=zkrootpath;
        this.service_url=service_url;
        this.isusekdcloud=isusekdcloud;
    }
    /**
     * Leaves every field at its default, so id is null while the two version maps are empty but
     * present.
     */
    public Environment(){
    }

    private Long id;
    private String envNumber;
    private String version;
    private String name;
    private String zkurl;
    private String zkrootpath;
    private String service_url;
    private boolean isusekdcloud;
    /**
     * Product and cluster versions are separate String-keyed maps; both start empty, so a caller
     * can put entries without a null check.
     */
    private HashMap<String,String> productVersions = new HashMap<String, String>();
    private HashMap<String,String> clusterVersions = new HashMap<String, String>();
    private String appstore_machine_ip;
    /**
     * A primitive, so an unset port reads as 0 rather than null.
     */
    private int appstore_machine_port;
    private String appstore_machine_username;
    private String appstore_machine_password;
    /**
     * Stored next to the password and key-file path; nothing in this class picks one over the
     * other.
     */
    private boolean appstore_machine_usekeyfile;
    private String appstore_machine_keyfile;
    private String appstore_machine_path;
    /**
     * Only the appstore machine has a URL; the static_rs group has no counterpart.
     */
    private String appstore_machine_url;
    private String kdcloud_xconsoleukey;
    private String kdcloud_xapiclientid;
    private String kdcloud_xapiclientsecret;
    private String kdcloud_region;
    private String kdcloud_pid;
    private String kdcloud_cname;
    private String static_rs_machine_ip;
    private int static_rs_machine_port;
    private String static_rs_machine_username;
    private String static_rs_machine_password;
    private boolean static_rs_machine_usekeyfile;
    private String static_rs_machine_keyfile;
    private String static_rs_machine_path;

    /**
     * Parallel to the appstore_machine_* flat fields; setting either form leaves the other
     * unchanged.
     */
    private Machine appstore_machine;
    private Machine static_rs_machine;

	/**
	 * isGreenCluster and BGCluster are independent flags, and greenCluster is a separate reference
	 * to another Environment; no code here derives one from another.
	 */
	private boolean isGreenCluster;
	private boolean BGCluster;
	private Environment greenCluster;

	private Monitor monitor;

    /**
     * Boxed, so an environment built with the no-argument constructor returns null here until
     * setId is called.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEnvNumber() {
        return envNumber;
    }

    public void setEnvNumber(String envNumber) {
        this.envNumber = envNumber;
    }

    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }

    public HashMap<String, String> getProductVersions() {
        return productVersions;
    }

    /**
     * Stores the caller's map itself, so later changes by the caller show through
     * getProductVersions, and passing null makes the getter return null.
     */
    public void setProductVersions(HashMap<String, String> productVersions) {
        this.productVersions = productVersions;
    }

    /**
     * Returns the live map, so putting into it changes this environment.
     */
    public HashMap<String, String> getClusterVersions() {
        return clusterVersions;
    }

    public void setClusterVersions(HashMap<String, String> clusterVersions) {
        this.clusterVersions = clusterVersions;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppstore_machine_ip() {
        return appstore_machine_ip;
    }

    public void setAppstore_machine_ip(String appstore_machine_ip) {
        this.appstore_machine_ip = appstore_machine_ip;
    }

    public int getAppstore_machine_port() {
        return appstore_machine_port;
    }

    public void setAppstore_machine_port(int appstore_machine_port) {
        this.appstore_machine_port = appstore_machine_port;
    }

    public String getAppstore_machine_username() {
        return appstore_machine_username;
    }

    public void setAppstore_machine_username(String appstore_machine_username) {
        this.appstore_machine_username = appstore_machine_username;
    }

    public String getAppstore_machine_password() {
        return appstore_machine_password;
    }

    public void setAppstore_machine_password(String appstore_machine_password) {
        this.appstore_machine_password = appstore_machine_password;
    }

    public String getAppstore_machine_path() {
        return appstore_machine_path;
    }

    public void setAppstore_machine_path(String appstore_machine_path) {
        this.appstore_machine_path = appstore_machine_path;
    }

    public String getAppstore_machine_url() {
        return appstore_machine_url;
    }

    public void setAppstore_machine_url(String appstore_machine_url) {
        this.appstore_machine_url = appstore_machine_url;
    }

    /**
     * The kdcloud_* values are not taken by the constructor, even when isusekdcloud is passed as
     * true; they must be set one by one.
     */
    public String getKdcloud_xconsoleukey() {
        return kdcloud_xconsoleukey;
    }

    public void setKdcloud_xconsoleukey(String kdcloud_xconsoleukey) {
        this.kdcloud_xconsoleukey = kdcloud_xconsoleukey;
    }

    public String getKdcloud_xapiclientid() {
        return kdcloud_xapiclientid;
    }

    public void setKdcloud_xapiclientid(String kdcloud_xapiclientid) {
        this.kdcloud_xapiclientid = kdcloud_xapiclientid;
    }

    public String getKdcloud_xapiclientsecret() {
        return kdcloud_xapiclientsecret;
    }

    public void setKdcloud_xapiclientsecret(String kdcloud_xapiclientsecret) {
        this.kdcloud_xapiclientsecret = kdcloud_xapiclientsecret;
    }

    public String getKdcloud_region() {
        return kdcloud_region;
    }

    public void setKdcloud_region(String kdcloud_region) {
        this.kdcloud_region = kdcloud_region;
    }

    public String getKdcloud_pid() {
        return kdcloud_pid;
    }

    public void setKdcloud_pid(String kdcloud_pid) {
        this.kdcloud_pid = kdcloud_pid;
    }

    public String getKdcloud_cname() {
        return kdcloud_cname;
    }

    public void setKdcloud_cname(String kdcloud_cname) {
        this.kdcloud_cname = kdcloud_cname;
    }

    public String getService_url() {
        return service_url;
    }

    public void setService_url(String service_url) {
        this.service_url = service_url;
    }

    public String getZkurl() {
        return zkurl;
    }

    public void setZkurl(String zkurl) {
        this.zkurl = zkurl;
    }

    public String getZkrootpath() {
        return zkrootpath;
    }

    public void setZkrootpath(String zkrootpath) {
        this.zkrootpath = zkrootpath;
    }

    /**
     * Uses the get prefix on a boolean, which JavaBeans also accepts, so the property name is
     * isusekdcloud.
     */
    public boolean getIsusekdcloud() {
        return isusekdcloud;
    }

    public void setIsusekdcloud(boolean isusekdcloud) {
        this.isusekdcloud = isusekdcloud;
    }

    public String getStatic_rs_machine_ip() {
        return static_rs_machine_ip;
    }

    public void setStatic_rs_machine_ip(String static_rs_machine_ip) {
        this.static_rs_machine_ip = static_rs_machine_ip;
    }

    /**
     * Like the appstore port, reads 0 when unset.
     */
    public int getStatic_rs_machine_port() {
        return static_rs_machine_port;
    }

    public void setStatic_rs_machine_port(int static_rs_machine_port) {
        this.static_rs_machine_port = static_rs_machine_port;
    }

    public String getStatic_rs_machine_username() {
        return static_rs_machine_username;
    }

    public void setStatic_rs_machine_username(String static_rs_machine_username) {
        this.static_rs_machine_username = static_rs_machine_username;
    }

    public String getStatic_rs_machine_password() {
        return static_rs_machine_password;
    }

    public void setStatic_rs_machine_password(String static_rs_machine_password) {
        this.static_rs_machine_password = static_rs_machine_password;
    }

    public String getStatic_rs_machine_path() {
        return static_rs_machine_path;
    }

    public void setStatic_rs_machine_path(String static_rs_machine_path) {
        this.static_rs_machine_path = static_rs_machine_path;
    }
	/**
	 * Starts false and is independent of the cluster flags.
	 */
	private boolean isStatic = false;

	public boolean isStatic() {
		return isStatic;
	}

	public void setStatic(boolean aStatic) {
		isStatic = aStatic;
	}
	public boolean isGreenCluster() {
		return isGreenCluster;
	}
	/**
	 * Overloaded with setGreenCluster(Environment): a boolean argument sets the flag, while an
	 * Environment or a null literal sets the reference, since null cannot be a boolean.
	 */
	public void setGreenCluster(boolean greenCluster) {
		isGreenCluster = greenCluster;
	}
	/**
	 * With two leading capitals, JavaBeans keeps the property name as "BGCluster" rather than
	 * lowering its first letter.
	 */
	public boolean isBGCluster() {
		return BGCluster;
	}
	public void setBGCluster(boolean BGCluster) {
		this.BGCluster = BGCluster;
	}
	/**
	 * Returns the linked Environment, which may be null; isGreenCluster gives the flag and does
	 * not depend on it.
	 */
	public Environment getGreenCluster() {
		return greenCluster;
	}

	public void setGreenCluster(Environment greenCluster) {
		this.greenCluster = greenCluster;
	}
	public boolean isAppstore_machine_usekeyfile() {
		return appstore_machine_usekeyfile;
	}
	/**
	 * Only records the choice; the key-file path is held in appstore_machine_keyfile and is not
	 * checked against this flag.
	 */
	public void setAppstore_machine_usekeyfile(boolean appstore_machine_usekeyfile) {
		this.appstore_machine_usekeyfile = appstore_machine_usekeyfile;
	}

	public String getAppstore_machine_keyfile() {
		return appstore_machine_keyfile;
	}

	public void setAppstore_machine_keyfile(String appstore_machine_keyfile) {
		this.appstore_machine_keyfile = appstore_machine_keyfile;
	}

	/**
	 * Same pattern for the static_rs machine: the flag and the key-file path are stored
	 * independently.
	 */
	public boolean isStatic_rs_machine_usekeyfile() {
		return static_rs_machine_usekeyfile;
	}

	public void setStatic_rs_machine_usekeyfile(boolean static_rs_machine_usekeyfile) {
		this.static_rs_machine_usekeyfile = static_rs_machine_usekeyfile;
	}

	public String getStatic_rs_machine_keyfile() {
		return static_rs_machine_keyfile;
	}

	public void setStatic_rs_machine_keyfile(String static_rs_machine_keyfile) {
		this.static_rs_machine_keyfile = static_rs_machine_keyfile;
	}

	public Machine getAppstore_machine() {
		return appstore_machine;
	}

	/**
	 * Replacing the Machine object does not update appstore_machine_ip, port or the other flat
	 * fields, so readers of either form can see different values.
	 */
	public void setAppstore_machine(Machine appstore_machine) {
		this.appstore_machine = appstore_machine;
	}

	public Machine getStatic_rs_machine() {
		return static_rs_machine;
	}

	/**
	 * The same separation holds for the static_rs machine object and its flat fields.
	 */
	public void setStatic_rs_machine(Machine static_rs_machine) {
		this.static_rs_machine = static_rs_machine;
	}

	/**
	 * Returns whatever Monitor was last set, null by default; this class does nothing else with
	 * it.
	 */
	public Monitor getMonitor() {
		return monitor;
	}

	public void setMonitor(Monitor monitor) {
		this.monitor = monitor;
	}
}
