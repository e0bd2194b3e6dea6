/*
 * Holds a data centre's Yzj details to be sent to the platform, fixed once in the constructor and
 * exposed through plain getters.
 */
package kd.bos.mc.mode;

/**
 * 下发给苍穹的数据中心云之家信息
 */
public class Yzj {

    private final Long dcId;
    private final String eid;
    private final String keyfile;
    private final String yzjorgno;
    private final String yzjurl;
    private final String yzjweb;

    /**
     * Arguments are stored in the order given with no checks, so null values are kept and two
     * swapped string arguments go unnoticed.
     */
    public Yzj(Long dcId, String eid, String keyfile, String yzjorgno, String yzjurl, String yzjweb) {
        this.dcId = dcId;
        this.eid = eid;
        this.keyfile = keyfile;
        this.yzjorgno = yzjorgno;
        this.yzjurl = yzjurl;
        this.yzjweb = yzjweb;
    }

    public String getEid() {
        return eid;
    }

    public String getKeyfile() {
        return keyfile;
    }

    public String getYzjorgno() {
        return yzjorgno;
    }

    public String getYzjurl() {
        return yzjurl;
    }

    public String getYzjweb() {
        return yzjweb;
    }
}
