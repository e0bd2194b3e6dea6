/*
 * Binds the configDetails root element of a config update file. Its single config4Insert child is
 * unmarshalled into a Config4Insert through the annotated setter.
 */
package kd.bos.mc.xml.conf;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 配置项更新文件
 */
@XmlRootElement(name = "configDetails")
public class ConfigDetails {

    private Config4Insert config4Insert;

    /**
     * JAXB needs this no-arg constructor to create the root before it calls the setters.
     */
    public ConfigDetails() {
    }

    public Config4Insert getConfig4Insert() {
        return config4Insert;
    }

    @XmlElement(name = "config4Insert")
    public void setConfig4Insert(Config4Insert config4Insert) {
        this.config4Insert = config4Insert;
    }
}
