/*
 * Blocks an upload when every targeted data center already runs a newer version of the patch's
 * product. The constructors resolve the data-center ids from a comma list, an explicit list, or
 * all enabled centers of the cluster. They then read the first product's name and version from
 * kdpkgs and load each center's current recorded version. doValidate compares those versions only
 * when every center has a record.
 */
package kd.bos.mc.upgrade.validator;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.upgrade.UpdateException;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.Product;
import kd.bos.util.StringUtils;

/**
 * 获取版本库中各数据中心的当前版本，若均比补丁版本新，则不能上传升级
 *
 */
public class VersionValidator extends Validator {

    private long envId;
    private List<Long> dcIds;
    private Kdpkgs kdpkgs;
    private String prodVer;
    private String prodNum;
    private Map<Long, String> dcVersions;

    /**
     * dcIds is a comma-separated id string; an empty string means all enabled data centers of
     * envId.
     */
    public VersionValidator(long envId, String dcIds, Kdpkgs kdpkgs) {
        this.envId = envId;
        this.kdpkgs = kdpkgs;
        this.init(dcIds);
    }

    public VersionValidator(long envId, List<Long> dcIds, Kdpkgs kdpkgs) {
        this.envId = envId;
        this.kdpkgs = kdpkgs;
        this.dcIds = dcIds;
        this._init();
    }

    /**
     * Parses kdpkgs.xml under profilePath, which must end with a separator, and always targets
     * every enabled data center of the cluster.
     */
    public VersionValidator(long envId, String profilePath) {
        this.envId = envId;
        try {
            this.kdpkgs = JaxbUtils.xml2Bean(profilePath + "kdpkgs.xml", Kdpkgs.class);
        } catch (JAXBException | FileNotFoundException e) {
            throw new RuntimeException("解析补丁描述文件异常，" + e.getMessage());
        }
        this.init(StringUtils.getEmpty());
    }

    private void _init() {
        // Only the first product in the descriptor is considered; an empty product list makes
        // next() throw NoSuchElementException.
        Product product = this.kdpkgs.getProducts().iterator().next();
        this.prodVer = product.getVersion();
        this.prodNum = product.getName();
        DynamicObject[] objects = VersionRecordService.listLoadCurrentVersion(this.dcIds, this.prodNum);
        if (Objects.isNull(objects)) {
            this.dcVersions = new HashMap<>();
        } else {
            // Keys are data-center ids; a duplicate id in the returned records makes toMap throw
            // IllegalStateException.
            this.dcVersions = Arrays.stream(objects).collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("version")));
        }
    }

    private void init(String dcIds) {
        if (StringUtils.isNotEmpty(dcIds)) {
            // Each comma-separated piece goes through Long.valueOf, so a blank or non-numeric
            // piece such as "1,,2" throws NumberFormatException.
            this.dcIds = Arrays.stream(dcIds.split(",")).map(Long::valueOf).collect(Collectors.toList());
        } else {
            this.dcIds = DataCenterService.getEnableDCIDByClusterID(this.envId);
        }
        this._init();
    }

    @Override
    protected void doValidate() {
        // If any data center lacks a version record, the check is skipped entirely and the upload
        // is allowed.
        if (dcVersions.size() < this.dcIds.size()) {
            return;
        }
        // A positive comparison is read as the center being newer. Example: centers at 5.1 and 5.2
        // with patch 5.0 all match and the upload is refused; if one center is at 5.0 the
        // comparison is 0 and the upload passes. If both the id list and the record map are empty,
        // allMatch is true and the upload is refused.
        boolean allMatch = dcVersions.values().stream().allMatch(dcVer -> Tools.compareVersion(dcVer, prodVer) > 0);
        if (allMatch) {
            throw new UpdateException(String.format("补丁%s版本为%s，小于当前环境版本，不可进行上传升级", prodNum, prodVer));
        }
    }
}
