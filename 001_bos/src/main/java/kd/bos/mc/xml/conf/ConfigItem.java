/*
 * Holds one config entry read from the key, value, sensitive and cipher attributes. It also holds
 * a path that XML never fills, so code has to set that path through setPath after unmarshalling.
 */
package kd.bos.mc.xml.conf;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * 配置项；sensitive为敏感值(需加密保存)，cipher表示value已是密文
 */
public class ConfigItem {

    private String key;

    private String value;

    /**
     * Both flags are primitive booleans, so an absent attribute leaves them false because JAXB
     * never calls the setter.
     */
    private boolean sensitive;

    private boolean cipher;

    private String path;

    public ConfigItem() {
    }

    public String getKey() {
        return key;
    }

    @XmlAttribute(name = "key")
    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    @XmlAttribute(name = "value")
    public void setValue(String value) {
        this.value = value;
    }

    public boolean isSensitive() {
        return sensitive;
    }

    @XmlAttribute(name = "sensitive")
    public void setSensitive(boolean sensitive) {
        this.sensitive = sensitive;
    }

    public boolean isCipher() {
        return cipher;
    }

    @XmlAttribute(name = "cipher")
    public void setCipher(boolean cipher) {
        this.cipher = cipher;
    }

    /**
     * 所属节点路径，取自ConfigNode
     */
    public String getPath() {
        return path;
    }

    /**
     * XmlTransient keeps path out of both reading and writing, so it stays null until something
     * calls setPath.
     */
    @XmlTransient
    public void setPath(String path) {
        this.path = path;
    }
}
