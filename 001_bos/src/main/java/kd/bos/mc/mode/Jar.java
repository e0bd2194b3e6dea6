/*
 * Describes one jar or zip package from a patch. Because the constructor is private, callers build
 * it by chaining create(), the builder methods and build(). Only name, outPath and downUrlPath can
 * be read back.
 */
package kd.bos.mc.mode;

/**
 * 补丁中待更新到应用仓库的jar(zip)包
 */
public class Jar {

    private String name;
    private String prodNum;
    private String app;
    private String secret;
    private String srcPath;
    private String outPath;
    private String downUrlPath;
    private String wholeFilePath;

    private Jar() {
    }

    public static Builder create() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public String getOutPath() {
        return outPath;
    }

    public String getDownUrlPath() {
        return downUrlPath;
    }

    public static class Builder {

        /**
         * Each builder owns one Jar and writes its fields directly, and build() returns that same
         * instance. A builder method called after build() therefore still changes the Jar already
         * returned.
         */
        private final Jar jar = new Jar();

        public Builder name(String name) {
            jar.name = name;
            return this;
        }

        public Builder prodNum(String prodNum) {
            jar.prodNum = prodNum;
            return this;
        }

        public Builder app(String app) {
            jar.app = app;
            return this;
        }

        public Builder secret(String secret) {
            jar.secret = secret;
            return this;
        }

        public Builder srcPath(String srcPath) {
            jar.srcPath = srcPath;
            return this;
        }

        public Builder outPath(String outPath) {
            jar.outPath = outPath;
            return this;
        }

        public Builder downUrlPath(String downUrlPath) {
            jar.downUrlPath = downUrlPath;
            return this;
        }

        public Builder wholeFilePath(String wholeFilePath) {
            jar.wholeFilePath = wholeFilePath;
            return this;
        }

        public Jar build() {
            return jar;
        }
    }
}
