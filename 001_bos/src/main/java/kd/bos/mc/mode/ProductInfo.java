/*
 * Describes one product in an upgrade package: its number, name, current and installed versions,
 * whether it needs an upgrade, its dependencies and several display and metadata strings.
 * Instances come only from the nested Builder. A Builder can be seeded from explicit values, from
 * a parsed KdpkgsV2 descriptor plus a map of installed versions, or from an existing instance
 * through modify(). build() copies every builder field into a new ProductInfo. The identity and
 * version fields are final, while the isv, release-time, region, format-version, starry-name,
 * app-id and app-group fields can still be changed after build through setters.
 */
package kd.bos.mc.mode;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.upgrade.sep.SepKdpkgsUtils;
import kd.bos.mc.xml.seppkg.Dependencies;
import kd.bos.mc.xml.seppkg.Format;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.mc.xml.seppkg.Product;

public class ProductInfo {
    private final String number;
    private final String name;
    private final String description;
    private final String version;
    private final String oldVersion;
    /**
     * Only the four-argument Builder constructor works this out. The KdpkgsV2 and no-arg
     * constructors leave it false unless isNeedUpgrade(boolean) is called.
     */
    private final boolean isNeedUpgrade;
    private final Dependencies dependencies;

    private final String displayName;
    private final String stdDisplayName;
    private String isv;
    private String releaseTime;
    private String regionType;
    private String formatVer;
    private String starryDisplayName;
    private String appIds;
    private String appGroup;

    /**
     * Copies the builder field by field, so later changes to the same builder do not reach this
     * instance.
     */
    private ProductInfo(Builder builder) {
        this.name = builder.name;
        this.number = builder.number;
        this.description = builder.description;
        this.version = builder.version;
        this.oldVersion = builder.oldVersion;
        this.isNeedUpgrade = builder.isNeedUpgrade;
        this.dependencies = builder.dependencies;
        this.displayName = builder.displayName;
        this.starryDisplayName = builder.starryDisplayName;
        this.stdDisplayName = builder.stdDisplayName;
        this.releaseTime = builder.releaseTime;
        this.isv = builder.isv;
        this.regionType = builder.regionType;
        this.formatVer = builder.formatVer;
        this.appIds = builder.appIds;
        this.appGroup = builder.appGroup;
    }

    /**
     * Returns a builder holding all current values, so a changed copy can be built without
     * touching this one. The Dependencies reference is shared between the two.
     */
    public Builder modify() {
        return new Builder(this);
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }

    public String getOldVersion() {
        return oldVersion;
    }

    public boolean isNeedUpgrade() {
        return isNeedUpgrade;
    }

    public Dependencies getDependencies() {
        return dependencies;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getStarryDisplayName() {
        return starryDisplayName;
    }

    public String getStdDisplayName() {
        return stdDisplayName;
    }

    public String getReleaseTime() {
        return releaseTime;
    }

    public String getIsv() {
        return isv;
    }

    public String getRegionType() {
        return regionType;
    }

    public String getFormatVer() {
        return formatVer;
    }

    public String getAppIds() {
        return appIds;
    }

    public String getAppGroup() {
        return appGroup;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public void setReleaseTime(String releaseTime) {
        this.releaseTime = releaseTime;
    }

    public void setRegionType(String regionType) {
        this.regionType = regionType;
    }

    public void setFormatVer(String formatVer) {
        this.formatVer = formatVer;
    }

    public void setStarryDisplayName(String starryDisplayName) {
        this.starryDisplayName = starryDisplayName;
    }

    public void setAppIds(String appIds) {
        this.appIds = appIds;
    }

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    public final static class Builder {
        private String number;
        private String name;
        private String description;
        private String version;
        private String oldVersion;
        private boolean isNeedUpgrade;
        private Dependencies dependencies;
        private String displayName;
        private String starryDisplayName;
        private String stdDisplayName;
        private String releaseTime;
        private String isv;
        private String regionType;
        private String formatVer;
        private String appIds;
        private String appGroup;

        public Builder() {
        }

        /**
         * Description defaults to the name, and both display names default to the version.
         */
        public Builder(String number, String name, String version, String oldVersion) {
            this.number = number;
            this.name = name;
            this.description = name;
            this.version = version;
            this.displayName = version;
            this.stdDisplayName = version;
            this.oldVersion = oldVersion;
            // An empty installed version means the product is not present yet, so it always needs
            // an upgrade.
            if (StringUtils.isEmpty(oldVersion)) {
                this.isNeedUpgrade = true;
            } else {
                // For example, installed "1.0" against new "1.1" gives true, and "1.1" against
                // "1.1" gives false. The product numbered "cosmic_trans" gives true even when the
                // versions match.
                this.isNeedUpgrade = !oldVersion.equals(version) || number.equals("cosmic_trans");
            }
        }

        /**
         * Fills the builder from a parsed package descriptor, using envProductVer (product number
         * to installed version) for the old version. Description and isNeedUpgrade are not set
         * here.
         */
        public Builder(KdpkgsV2 kdpkgsV2, Map<String, String> envProductVer) {
            Product product = kdpkgsV2.getProduct();
            // A descriptor without a Product node is rejected with KDException error code 632.
            if (product == null) {
                ErrorCode error = new ErrorCode(String.valueOf(632), "解析补丁出错。");
                throw new KDException(error);
            }
            this.number = product.getName();
            this.name = product.getNameCN();
            this.version = product.getVersion();
            // A product missing from the map is taken to be installed at "2.0".
            this.oldVersion = envProductVer.getOrDefault(number,"2.0");
            this.displayName = SepKdpkgsUtils.displayNameWrapper.getDisplayName(kdpkgsV2);
            this.releaseTime = SepKdpkgsUtils.releaseTimeWrapper.getReleaseTime(kdpkgsV2);
            this.stdDisplayName = SepKdpkgsUtils.stdDisplayNameWrapper.getStdDisplayName(kdpkgsV2);
            this.starryDisplayName = SepKdpkgsUtils.starryDisplayNameWrapper.getStarryDisplayName(kdpkgsV2);
            this.isv = kdpkgsV2.getIsv();
            this.regionType = SepKdpkgsUtils.getRegionType(kdpkgsV2);
            this.dependencies = product.getDependencies();
            // A missing Format node makes formatVer(Format) throw, so the whole descriptor is
            // rejected.
            Format format = kdpkgsV2.getFormat();
            formatVer(format);
        }

        /**
         * Copy constructor used by modify(). Every field, including isNeedUpgrade and appIds, is
         * carried over.
         */
        public Builder(ProductInfo info) {
            this.name = info.name;
            this.number = info.number;
            this.description = info.description;
            this.version = info.version;
            this.oldVersion = info.oldVersion;
            this.isNeedUpgrade = info.isNeedUpgrade;
            this.dependencies = info.dependencies;
            this.displayName = info.displayName;
            this.starryDisplayName = info.starryDisplayName;
            this.stdDisplayName = info.stdDisplayName;
            this.releaseTime = info.releaseTime;
            this.isv = info.isv;
            this.regionType = info.regionType;
            this.formatVer = info.formatVer;
            this.appIds = info.appIds;
            this.appGroup = info.appGroup;
        }

        public Builder number(String number) {
            this.number = number;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder oldVersion(String oldVersion) {
            this.oldVersion = oldVersion;
            return this;
        }

        public Builder isNeedUpgrade(boolean isNeedUpgrade) {
            this.isNeedUpgrade = isNeedUpgrade;
            return this;
        }

        public Builder dependencies(Dependencies dependencies) {
            this.dependencies = dependencies;
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder starryDisplayName(String starryDisplayName) {
            this.starryDisplayName = starryDisplayName;
            return this;
        }

        public Builder stdDisplayName(String stdDisplayName) {
            this.stdDisplayName = stdDisplayName;
            return this;
        }

        public Builder releaseTime(String releaseTime) {
            this.releaseTime = releaseTime;
            return this;
        }

        public Builder isv(String isv) {
            this.isv = isv;
            return this;
        }

        public Builder regionType(String regionType) {
            this.regionType = regionType;
            return this;
        }

        /**
         * Sets the format version directly, with no null check.
         */
        public Builder formatVer(String formatVer) {
            this.formatVer = formatVer;
            return this;
        }

        /**
         * Reads the version from the seppkg Format node and throws error 632 when the node is
         * null.
         */
        public Builder formatVer(Format format) {
            if (format == null) {
                ErrorCode error = new ErrorCode(String.valueOf(632), "解析补丁出错，Format节点缺失。");
                throw new KDException(error);
            }
            this.formatVer = format.getVer();
            return this;
        }

        /**
         * Same as the seppkg overload, but for the Format type in the pkg XML model.
         */
        public Builder formatVer(kd.bos.mc.xml.pkg.Format format) {
            if (format == null) {
                ErrorCode error = new ErrorCode(String.valueOf(632), "解析补丁出错，Format节点缺失。");
                throw new KDException(error);
            }
            this.formatVer = format.getVer();
            return this;
        }

        public Builder appIds(String appIds) {
            this.appIds = appIds;
            return this;
        }

        public Builder appGroup(String appGroup) {
            this.appGroup = appGroup;
            return this;
        }

        /**
         * Builder values are not checked here; fields never set stay null, or false for
         * isNeedUpgrade.
         */
        public ProductInfo build() {
            return new ProductInfo(this);
        }
    }
}
