/*
 * Binds the sepPatchList root element. Repeated sepPatch children go into a set of SepPatch, and
 * one mcPatch child goes into McPatch, each filled through its setter.
 */
package kd.bos.mc.xml.seppkg;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 整包描述文件SepPatchList.xml：包含的分应用补丁及MC补丁
 */
@XmlRootElement(name = "sepPatchList")
public class SepPatchList {

    private Set<SepPatch> sepPatches;

    /**
     * McPatch resolves to a type in this package because it is not imported; as a single object,
     * it expects at most one mcPatch element.
     */
    private McPatch mcPatch;

    public SepPatchList() {
    }

    public Set<SepPatch> getSepPatches() {
        return sepPatches;
    }

    @XmlElement(name = "sepPatch")
    public void setSepPatches(Set<SepPatch> sepPatches) {
        this.sepPatches = sepPatches;
    }

    public McPatch getMcPatch() {
        return mcPatch;
    }

    @XmlElement(name = "mcPatch")
    public void setMcPatch(McPatch mcPatch) {
        this.mcPatch = mcPatch;
    }
}
