/*
 * Checks whether the products that a set of per-application patch packages depend on are present,
 * at a high enough version, in each data center. Each constructor builds three maps keyed by
 * lower-cased product name from one input shape: the highest minimum dependency version per
 * product across all patches, the installed versions per data center, and the version each patch
 * brings. checkMiniDependVersion overlays the patch versions onto each data center, keeping the
 * newer one, then doCompare flags every dependency that is absent or older. dependInOne folds such
 * per-center results into one map holding the highest version per product.
 */
package kd.bos.mc.upgrade.sep;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.upgrade.MCVersionUtils;
import kd.bos.mc.upgrade.UpdateException;
import kd.bos.mc.upgrade.VersionComparator;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.xml.seppkg.Dependencies;
import kd.bos.mc.xml.seppkg.Dependency;
import kd.bos.mc.xml.seppkg.KdpkgsV2;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 分应用，版本信息对比类
 */
public class SepVersionComparator implements VersionComparator<Map<String, String>, Map<String, String>> {

    /**
     * 补丁中产品的最小被依赖版本
     */
    private Map<String, String> sepMiniDependVersion;
    /**
     * 各数据中心版本信息
     */
    private Map<Long, Map<String, String>> dcVersions;

    /**
     * 补丁中的产品实际版本
     */
    private Map<String, String> patchVersions;

    /**
     * Read once at construction; doCompare uses it only for the cosmic_mc dependency, in place of
     * any data center version.
     */
    private final String mcVersion;

    /**
     * @param dcVersions key DC_ID ,value key PRODUCT_NUMBER
     */
    public SepVersionComparator(List<KdpkgsV2> v2List, Map<Long, Map<String, String>> dcVersions) {
        // The three maps are each built from the constructor arguments alone, so their order does
        // not matter; lower-casing keys everywhere makes later lookups ignore case.
        this.sepMiniDependVersion = getSepMiniDependentVersion(v2List);
        this.dcVersions = preProcessDataCenterVersion(dcVersions);
        this.patchVersions = mapPatchVersions(v2List);
        this.mcVersion = MCVersionUtils.getMcVersion();
    }

    public SepVersionComparator(Map<String, ProductInfo> productInfoes, Map<Long, Map<String, String>> dcVersions) {
        this.sepMiniDependVersion = getSepMiniDependentVersion(productInfoes);
        this.dcVersions = preProcessDataCenterVersion(dcVersions);
        this.patchVersions = mapPatchVersions(productInfoes);
        this.mcVersion = MCVersionUtils.getMcVersion();
    }

    public SepVersionComparator(JSONObject productInfo, Map<Long, Map<String, String>> dcVersions) {
        this.sepMiniDependVersion = getSepMiniDependentVersion(productInfo);
        this.dcVersions = preProcessDataCenterVersion(dcVersions);
        this.patchVersions = mapPatchVersions(productInfo);
        this.mcVersion = MCVersionUtils.getMcVersion();
    }

    /**
     * Same maps as the first constructor, but the data center versions are first pulled out of the
     * DataCenter objects by init.
     */
    public SepVersionComparator(List<KdpkgsV2> v2List, List<DataCenter> dataCenters) {
        init(v2List, dataCenters);
        this.mcVersion = MCVersionUtils.getMcVersion();
    }

    private void init(List<KdpkgsV2> v2List, List<DataCenter> dataCenters) {
        this.sepMiniDependVersion = getSepMiniDependentVersion(v2List);
        this.dcVersions = preProcessDataCenterVersion(mapDatacenterVersions(dataCenters));
        this.patchVersions = mapPatchVersions(v2List);
    }

    /**
     * Two packages whose product names match after lower-casing make throwingMerger raise
     * UpdateException instead of silently keeping one version.
     */
    private Map<String, String> mapPatchVersions(List<KdpkgsV2> v2List) {
        return v2List.stream()
                .collect(Collectors.toMap(v -> v.getProduct().getName().toLowerCase(),
                        v -> v.getProduct().getVersion(), throwingMerger()));
    }

    /**
     * Keys come from each ProductInfo's number, not the outer map key; two numbers equal after
     * lower-casing make toMap throw IllegalStateException, since no merger is given.
     */
    private Map<String, String> mapPatchVersions(Map<String, ProductInfo> productInfoes) {
        return productInfoes.entrySet()
                .stream()
                .collect(Collectors.toMap(x -> x.getValue().getNumber().toLowerCase(), x -> x.getValue().getVersion()));
    }

    /**
     * Every value must be a JSONObject, otherwise the cast fails; its "ver" string becomes that
     * product's patch version.
     */
    private Map<String, String> mapPatchVersions(JSONObject productInfo) {
        return productInfo.entrySet()
                .stream()
                .collect(Collectors.toMap(x -> x.getKey().toLowerCase(),
                        x -> ((JSONObject) x.getValue()).getString("ver")));
    }

    /**
     * A repeated center id makes toMap throw IllegalStateException.
     */
    private Map<Long, Map<String, String>> mapDatacenterVersions(List<DataCenter> dataCenters) {
        return dataCenters.stream()
                .collect(Collectors.toMap(DataCenter::getCenterId, DataCenter::getVersions));
    }

    /**
     * 获取分应用补丁包中所有的最小被依赖版本
     */
    private Map<String, String> getSepMiniDependentVersion(List<KdpkgsV2> v2List) {
        // The strictest requirement decides compatibility, so the highest version per product is
        // kept across all packages; for example, a package needing a at 1.2 and another needing a
        // at 1.5 leave 1.5.
        Map<String, String> res = new HashMap<>();
        for (KdpkgsV2 kdpkgsV2 : v2List) {
            Dependencies dependencies = kdpkgsV2.getProduct().getDependencies();
            setSepMiniDependentVersion(res, dependencies);
        }
        return res;
    }

    private Map<String, String> getSepMiniDependentVersion(Map<String, ProductInfo> productInfoes) {
        Map<String, String> res = new HashMap<>();
        for (Map.Entry<String, ProductInfo> entry : productInfoes.entrySet()) {
            ProductInfo productInfo = entry.getValue();
            Dependencies dependencies = productInfo.getDependencies();
            setSepMiniDependentVersion(res, dependencies);
        }
        return res;
    }

    private Map<String, String> getSepMiniDependentVersion(JSONObject productInfo) {
        Map<String, String> res = new HashMap<>();
        for (Map.Entry<String, Object> entry : productInfo.entrySet()) {
            // The "depends" object maps product name to required version; when it is missing the
            // helper receives null and adds nothing.
            JSONObject dependencies = ((JSONObject) entry.getValue()).getJSONObject("depends");
            setSepMiniDependentVersion(res, dependencies);
        }
        return res;
    }

    private void setSepMiniDependentVersion(Map<String, String> res,Dependencies dependencies) {
        if (Objects.isNull(dependencies)) {
            return;
        }
        Set<Dependency> dependencySet = dependencies.getDependencies();
        if (Objects.isNull(dependencySet) || dependencySet.isEmpty()) {
            return;
        }
        for (Dependency dependency : dependencySet) {
            String name = dependency.getName().toLowerCase();
            String ver = dependency.getVer();
            String curVer = res.get(name);
            // The first requirement for a name is stored; a later one replaces it only when
            // Tools.compareVersion says it is strictly higher.
            if (Objects.isNull(curVer) || Tools.compareVersion(ver, curVer) > 0) {
                res.put(name, ver);
            }
        }
    }

    private void setSepMiniDependentVersion(Map<String, String> res,JSONObject dependencies) {
        if (Objects.isNull(dependencies) || dependencies.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Object> entry : dependencies.entrySet()) {
            String name = entry.getKey().toLowerCase();
            // String.valueOf lets a numeric JSON value such as 2 take part as the string "2".
            String ver = String.valueOf(entry.getValue());
            String curVer = res.get(name);
            if (Objects.isNull(curVer) || Tools.compareVersion(ver, curVer) > 0) {
                res.put(name, ver);
            }
        }
    }

    /**
     * 与分应用补丁包进行版本对比
     *
     * @return 低于或不存在的分应用所在的数据中心
     */
    public Map<Long, Map<String, String>> checkMiniDependVersion() {
        // Only data centers with at least one unmet dependency are added, so an empty result means
        // every data center is compatible.
        Map<Long, Map<String, String>> misMatchDC = new HashMap<>();
        // Merging first means a dependency met by another package in the same patch set counts as
        // satisfied even when the data center lacks that product.
        Map<Long, Map<String, String>> mergeDCVersion = mergeVersions(this.dcVersions, this.patchVersions);
        for (Map.Entry<Long, Map<String, String>> entry : mergeDCVersion.entrySet()) {
            Map<String, String> map = this.doCompare(entry.getValue());
            if (!map.isEmpty()) {
                misMatchDC.put(entry.getKey(), map);
            }
        }
        return misMatchDC;
    }


    /**
     * 不兼容的分应用列表
     * 比较分应用补丁包中的最小被依赖版本与单个数据中心的版本 ，如果不存在或低于，则为不兼容
     */
    @Override
    public Map<String, String> doCompare(Map<String, String> mergeDCVersions) {
        Map<String, String> misMatchVer = new HashMap<>();
        for (Map.Entry<String, String> entry : this.sepMiniDependVersion.entrySet()) {
            String prod = entry.getKey();
            String dependVer = entry.getValue();
            String dcVer = mergeDCVersions.get(prod);
            // The management console version is what matters for cosmic_mc, so the data center's
            // own entry for it is ignored.
            if ("cosmic_mc".equalsIgnoreCase(prod)) {
                if (Tools.compareVersion(mcVersion, dependVer) < 0) {
                    misMatchVer.put(prod, dependVer);
                }
            } else if (StringUtils.isEmpty(dcVer) || Tools.compareVersion(dcVer, dependVer) < 0) {
                misMatchVer.put(prod, dependVer);
            }
        }
        return misMatchVer;
    }


    /**
     * 将按数据中心分类的产品版本信息 与 补丁中的产品版本合并
     */
    private Map<Long, Map<String, String>> mergeVersions(Map<Long, Map<String, String>> dcVersions,
                                                         Map<String, String> patchVersions) {
        Map<Long, Map<String, String>> res = new HashMap<>(dcVersions.size());
        for (Map.Entry<Long, Map<String, String>> entry : dcVersions.entrySet()) {
            res.put(entry.getKey(), mergeVersion(entry.getValue(), patchVersions));
        }
        return res;
    }

    /**
     * 对一个数据中心的产品版本和一个补丁中的产品版本合并,取版本较新者
     */
    private Map<String, String> mergeVersion(Map<String, String> dcVersions, Map<String, String> patchVersions) {
        // Working on a copy keeps the stored per-center maps unchanged, so checkMiniDependVersion
        // can be called repeatedly with the same result.
        Map<String, String> res = new HashMap<>(dcVersions);
        for (Map.Entry<String, String> entry : patchVersions.entrySet()) {
            String prodName = entry.getKey();
            String patchVer = entry.getValue();
            String dcVer = dcVersions.get(prodName);
            // A product only the patch brings is taken as installed at the patch version.
            if (StringUtils.isEmpty(dcVer)) {
                // 该产品不存在，直接加入
                res.put(prodName, patchVer);
                continue;
            }
            // On equal versions the data center value stays, which holds the same version anyway.
            if (Tools.compareVersion(patchVer, dcVer) > 0) {
                // 补丁包中版本更高
                res.put(prodName, patchVer);
            }
        }
        return res;
    }


    /**
     * 整合多个分应用补丁包中的最小被依赖版本
     */
    public Map<String, String> dependInOne(Map<Long, Map<String, String>> dependVersion) {
        // Null or empty input gives an immutable empty map, so callers must not add to the result.
        if (MapUtils.isEmpty(dependVersion)) return Collections.emptyMap();
        Map<String, String> depend = new HashMap<>(dependVersion.size());
        for (Map<String, String> value : dependVersion.values()) {
            for (Map.Entry<String, String> p : value.entrySet()) {
                String prodName = p.getKey();
                String prodVer = p.getValue();
                String dependVer = depend.get(prodName);
                // An empty entry means this product has not been seen yet; afterwards only a
                // strictly higher version replaces it, e.g. x at 1.0 in one center and 1.3 in
                // another leaves 1.3.
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(dependVer)
                        || Tools.compareVersion(prodVer, dependVer) > 0) {
                    depend.put(prodName, prodVer);
                }
            }
        }
        return depend;
    }

    /**
     * Any collision throws, so toMap never merges two values; used only when mapping KdpkgsV2
     * lists.
     */
    private static <T> BinaryOperator<T> throwingMerger() {
        return (u, v) -> {
            throw new UpdateException("存在重复的分应用补丁");
        };
    }

    /**
     * Builds new lower-cased maps and leaves the input untouched; if two product keys differ only
     * by case, whichever HashMap iteration reaches last overwrites the other.
     */
    private Map<Long, Map<String, String>> preProcessDataCenterVersion(Map<Long, Map<String, String>> dcVersions) {
        Map<Long, Map<String, String>> res = new HashMap<>(dcVersions.size());
        for (Map.Entry<Long, Map<String, String>> entry : dcVersions.entrySet()) {
            Map<String, String> versions = new HashMap<>(entry.getValue().size());
            for (Map.Entry<String, String> versionEntry : entry.getValue().entrySet()) {
                versions.put(versionEntry.getKey().toLowerCase(), versionEntry.getValue());
            }
            res.put(entry.getKey(), versions);
        }
        return res;
    }


}
