/*
 * Decides whether the given data centers are already past a given version of a product. It uses
 * their current versions, loaded once at construction.
 */
package kd.bos.mc.upgrade;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.mc.utils.Tools;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.util.StringUtils;

/**
 * 根据dm version判断指定数据中心是否已经升级，一旦判断结果为true，后面无需查询，不可复用
 *
 */
public class DMVersionComparator implements VersionComparator<String, Boolean> {

    private List<Long> dcIds;

    private Map<Long, String> versionModel;

    public DMVersionComparator(String prodNum, List<String> dcIds) {
        // Each id must be a numeric string; Long.parseLong throws otherwise.
        this.dcIds = dcIds.stream().map(Long::parseLong).collect(Collectors.toList());
        this.versionModel = VersionRecordService.listCurrentProdVersions(this.dcIds, prodNum);
    }

    @Override
    public Boolean doCompare(String version) {
        if (this.versionModel.isEmpty()) {
            // 目标版本列表为空，说明版本表没有记录，无需比较，直接返回比较结果，不必再检索
            return true;
        }

        for (Iterator<Long> it = this.dcIds.iterator(); it.hasNext();) {
            Long dcId = it.next();
            String currVersion = versionModel.get(dcId);
            // A data center whose current version is strictly newer than the argument is removed
            // from dcIds. One with no recorded version is never removed.
            if (StringUtils.isNotEmpty(currVersion) && Tools.compareVersion(version, currVersion) < 0) {
                it.remove();
            }
        }
        // True once every data center has been removed, counting removals from earlier calls,
        // since the list persists between calls.
        return this.dcIds.isEmpty();
    }

}
