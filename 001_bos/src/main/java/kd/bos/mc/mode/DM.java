/*
 * Bundles string descriptors (URL, path, version, app and product details, display names, region,
 * format version, language, log id) and a force flag into one object. It is created through the
 * nested DMBuilder and copied field by field with clone. Only dmUrl, ver and logId can change
 * after building. Because every field is a String or a boolean, a copy made by copy() shares no
 * mutable state with its source.
 */
package kd.bos.mc.mode;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Implementing Cloneable is what lets super.clone() in clone() succeed.
 */
public class DM implements Cloneable {
    private String secret;
    private String dmUrl;
    private String dmPath;
    private String logId;
    private String ver;
    private String appIds;
    private String appName;
    private String productNumber;
    private String productName;
    private String productVersion;
    private String isv;
    private String releaseTime;
    private String displayName;
    private String stdDisplayName;
    private String starryDisplayName;
    private String name;
    private boolean isForce;
    private String regionType;
    private String formatVer;
    /**
     * The constructor overwrites this from the builder, so it is null unless the builder's
     * language() was called.
     */
    private String language = "";

    /**
     * Reads every builder field once, so changing the builder after build() does not affect DMs
     * already built.
     */
    public DM(DMBuilder dmBuilder) {
        this.secret = dmBuilder.secret;
        this.dmUrl = dmBuilder.dmUrl;
        this.dmPath = dmBuilder.dmPath;
        this.ver = dmBuilder.ver;
        this.appIds = dmBuilder.appIds;
        this.appName = dmBuilder.appName;
        this.productNumber = dmBuilder.productNumber;
        this.productName = dmBuilder.productName;
        this.productVersion = dmBuilder.productVersion;
        this.isv = dmBuilder.isv;
        this.releaseTime = dmBuilder.releaseTime;
        this.logId = dmBuilder.logId;
        this.displayName = dmBuilder.displayName;
        this.stdDisplayName = dmBuilder.stdDisplayName;
        this.starryDisplayName = dmBuilder.starryDisplayName;
        this.name = dmBuilder.name;
        this.isForce = dmBuilder.isForce;
        this.regionType = dmBuilder.regionType;
        this.formatVer = dmBuilder.formatVer;
        this.language = dmBuilder.language;
    }

    /**
     * This is the entry point for the fluent chain, for example
     * DM.create().name("n").ver("1").build().
     */
    public static DMBuilder create() {
        return new DMBuilder();
    }

    public String getLanguage() {
        return language;
    }

    public String getName() {
        return name;
    }

    public String getReleaseTime() {
        return releaseTime;
    }

    public String getSecret() {
        return secret;
    }

    public String getDmUrl() {
        return dmUrl;
    }

    /**
     * DM has setters only for dmUrl, ver and logId; every other field is fixed at construction.
     */
    public void setDmUrl(String dmUrl) {
        this.dmUrl = dmUrl;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public String getProductName() {
        return productName;
    }

    public String getIsv() {
        return isv;
    }

    /**
     * This is false unless the builder's isForce(true) was called.
     */
    public boolean isForce() {
        return isForce;
    }

    public String getLogId() {
        return logId;
    }

    /**
     * Changing the log id on a copy leaves the source unchanged, since copies share only immutable
     * Strings.
     */
    public void setLogId(String logId) {
        this.logId = logId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getStdDisplayName() {
        return stdDisplayName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getDmPath() {
        return dmPath;
    }

    public String getAppIds() {
        return appIds;
    }

    public String getAppName() {
        return appName;
    }

    public String getFormatVer() {
        return formatVer;
    }

    public String getRegionType() {
        return regionType;
    }

    public String getStarryDisplayName() {
        return starryDisplayName;
    }

    /**
     * Every field starts as null or false. Each setter returns this for chaining, and setters may
     * be called in any order or more than once, with the last value winning.
     */
    public static final class DMBuilder {
        private String secret;
        private String dmUrl;
        private String dmPath;
        private String ver;
        private String appIds;
        private String appName;
        private String productNumber;
        private String productName;
        private String productVersion;
        private String isv;
        private String releaseTime;
        private String displayName;
        private String stdDisplayName;
        private String starryDisplayName;
        private String logId;
        private String name;
        private boolean isForce;
        private String formatVer;
        private String regionType;
        private String language;

        /**
         * Each call builds a new DM from the builder's current values, so one builder can produce
         * several instances.
         */
        public DM build() {
            return new DM(this);
        }

        public DMBuilder stdDisplayName(String stdDisplayName) {
            this.stdDisplayName = stdDisplayName;
            return this;
        }

        public DMBuilder name(String name) {
            this.name = name;
            return this;
        }

        public DMBuilder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public DMBuilder appIds(String appIds) {
            this.appIds = appIds;
            return this;
        }

        public DMBuilder productVersion(String productVersion) {
            this.productVersion = productVersion;
            return this;
        }

        public DMBuilder dmPath(String dmPath) {
            this.dmPath = dmPath;
            return this;
        }

        public DMBuilder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public DMBuilder secret(String secret) {
            this.secret = secret;
            return this;
        }

        public DMBuilder dmUrl(String dmUrl) {
            this.dmUrl = dmUrl;
            return this;
        }

        public DMBuilder ver(String ver) {
            this.ver = ver;
            return this;
        }

        public DMBuilder productNumber(String productNumber) {
            this.productNumber = productNumber;
            return this;
        }

        public DMBuilder productName(String productName) {
            this.productName = productName;
            return this;
        }

        public DMBuilder isv(String isv) {
            this.isv = isv;
            return this;
        }

        public DMBuilder releaseTime(String releaseTime) {
            this.releaseTime = releaseTime;
            return this;
        }

        public DMBuilder logId(String logId) {
            this.logId = logId;
            return this;
        }

        public DMBuilder isForce(boolean isForce) {
            this.isForce = isForce;
            return this;
        }

        public DMBuilder regionType(String regionType) {
            this.regionType = regionType;
            return this;
        }

        public DMBuilder formatVer(String formatVer) {
            this.formatVer = formatVer;
            return this;
        }

        public DMBuilder starryDisplayName(String starryDisplayName) {
            this.starryDisplayName = starryDisplayName;
            return this;
        }

        public DMBuilder language(String language) {
            this.language = language;
            return this;
        }
    }

    /**
     * Object.clone throws CloneNotSupportedException only for non-Cloneable classes, and DM and
     * any subclass are Cloneable. The checked exception is wrapped only to keep copy() free of a
     * throws clause.
     */
    public DM copy() {
        try {
            return this.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("copy DM error.", e);
        }
    }

    /**
     * Returns a new list with a clone of each element, in the same order. A null list or a null
     * element throws NullPointerException.
     */
    public static List<DM> copy(List<DM> original) {
        return original.stream().map(DM::copy).collect(Collectors.toList());
    }

    /**
     * Narrows the return type to DM and keeps clone protected, so outside callers use copy(). A
     * shallow field copy is enough because no field is a mutable object.
     */
    @Override
    protected DM clone() throws CloneNotSupportedException {
        return (DM) super.clone();
    }
}
