/*
 * Maps a patch element with ver and modifyTime attributes. Patches are ordered by version, falling
 * back to plain text order when Tools.compareVersion returns -2.
 */
package kd.bos.mc.xml.seppkg.releasefile;

import javax.xml.bind.annotation.XmlAttribute;

import kd.bos.mc.utils.Tools;

/**
 * 补丁清单中某领域的一个版本，按版本号排序
 */
public class Patch implements Comparable<Patch> {

    private String ver;

    /**
     * 上传时间，格式yyyy-MM-ddHHmmss
     */
    private String modifyTime;

    /**
     * JAXB
     */
    public Patch() {

    }

    public String getVer() {
        return ver;
    }

    @XmlAttribute(name = "ver")
    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    @XmlAttribute(name = "modifyTime")
    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    @Override
    public int compareTo(Patch o) {
        // Any result other than -2 is returned as it is, so its sign decides the order. In the
        // fallback, a null ver becomes the text null and is compared like any other string.
        int compare = Tools.compareVersion(this.getVer(), o.getVer());
        // 版本号不规范时按字符串比较
        return compare == -2 ? String.valueOf(this.getVer()).compareTo(String.valueOf(o.getVer())) : compare;
    }
}
