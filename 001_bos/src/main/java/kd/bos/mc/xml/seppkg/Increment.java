/*
 * Maps an increment element whose seven attributes are all kept as strings. The class only stores
 * them, so resolving target, reading sourcePath or writing outputPath is left to the code that
 * consumes it.
 */
package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * 跨版本补丁的增量jar：以name替换制品包target中的同名模块包
 */
public class Increment {

    private String id;

    private String type;

    private String name;

    /**
     * Compared with Kdpkg, this type adds target and has no md5 attribute.
     */
    private String target;

    private String sourcePath;

    private String outputPath;

    /**
     * Bound as a plain attribute string; this class does not decode or transform it.
     */
    private String secret;

    public Increment() {
    }

    public String getId() {
        return id;
    }

    @XmlAttribute(name = "id")
    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    @XmlAttribute(name = "type")
    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    @XmlAttribute(name = "name")
    public void setName(String name) {
        this.name = name;
    }

    public String getTarget() {
        return target;
    }

    @XmlAttribute(name = "target")
    public void setTarget(String target) {
        this.target = target;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    @XmlAttribute(name = "sourcePath")
    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getOutputPath() {
        return outputPath;
    }

    @XmlAttribute(name = "outputPath")
    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public String getSecret() {
        return secret;
    }

    @XmlAttribute(name = "secret")
    public void setSecret(String secret) {
        this.secret = secret;
    }
}
