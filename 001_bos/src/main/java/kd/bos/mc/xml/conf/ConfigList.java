/*
 * Binds the configList root element, collecting each repeated file child element as a string into
 * the files list in document order.
 */
package kd.bos.mc.xml.conf;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * MC自身补丁conf/conf.xml：待执行的配置项更新文件列表
 */
@XmlRootElement(name = "configList")
public class ConfigList {

    /**
     * Nothing assigns a default, so the list stays null until it is set.
     */
    private List<String> files;

    public ConfigList() {
    }

    public List<String> getFiles() {
        return files;
    }

    @XmlElement(name = "file")
    public void setFiles(List<String> files) {
        this.files = files;
    }
}
