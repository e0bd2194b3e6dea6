/*
 * Maps one kdpkg element for a resource file in a patch; every attribute, including md5, is held
 * as an unparsed string with no validation.
 */
package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * 补丁包中的资源文件(jar、dm、staticResource)
 */
public class Kdpkg {

    /**
     * This id is the value that App.resource lists, comma-separated.
     */
    private String id;

    private String type;

    private String name;

    private String sourcePath;

    private String outputPath;

    private String secret;

    /**
     * Stored as given; this class neither computes the digest nor checks it against file contents.
     */
    private String md5;

    public Kdpkg() {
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

    public String getMd5() {
        return md5;
    }

    @XmlAttribute(name = "md5")
    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
