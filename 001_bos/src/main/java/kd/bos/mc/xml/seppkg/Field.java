/*
 * Maps a field element of a per-app patch: the name and nameCN attributes plus repeated app child
 * elements collected into a set.
 */
package kd.bos.mc.xml.seppkg;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * 分应用补丁的领域
 */
public class Field {

    private String name;

    private String nameCN;

    /**
     * With no import declared, App resolves to the type in this package, not
     * kd.bos.mc.xml.pkg.App.
     */
    private Set<App> apps;

    public Field() {
    }

    public String getName() {
        return name;
    }

    @XmlAttribute(name = "name")
    public void setName(String name) {
        this.name = name;
    }

    public String getNameCN() {
        return nameCN;
    }

    @XmlAttribute(name = "nameCN")
    public void setNameCN(String nameCN) {
        this.nameCN = nameCN;
    }

    public Set<App> getApps() {
        return apps;
    }

    @XmlElement(name = "app")
    public void setApps(Set<App> apps) {
        this.apps = apps;
    }
}
