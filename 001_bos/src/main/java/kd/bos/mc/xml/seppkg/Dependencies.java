/*
 * Wraps repeated dependency child elements into a set of Dependency. Dependency does not override
 * equals, so identical entries are all kept.
 */
package kd.bos.mc.xml.seppkg;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;

/**
 * 产品依赖
 */
public class Dependencies {

    private Set<Dependency> dependencies;

    public Dependencies() {
    }

    public Set<Dependency> getDependencies() {
        return dependencies;
    }

    @XmlElement(name = "dependency")
    public void setDependencies(Set<Dependency> dependencies) {
        this.dependencies = dependencies;
    }
}
