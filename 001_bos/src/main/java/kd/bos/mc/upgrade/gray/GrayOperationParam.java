/*
 * Copies the product number, version tag, app ids, update id and data center ids out of a gray
 * version record once, at construction, into final fields.
 */
package kd.bos.mc.upgrade.gray;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 灰度操作(完成/终止灰度)参数，取自灰度版本记录(mc_grayversion)
 */
public class GrayOperationParam {

    private final String prodNum;

    private final String appGroup;

    private final String appIds;

    private final long updateId;

    private final List<String> dcIds;

    /**
     * Reads fields by name, so the record must carry prodnum, appgroup, appids, updateid and
     * dcids.
     */
    public GrayOperationParam(DynamicObject grayVersion) {
        this.prodNum = grayVersion.getString("prodnum");
        this.appGroup = grayVersion.getString("appgroup");
        this.appIds = grayVersion.getString("appids");
        this.updateId = grayVersion.getLong("updateid");
        // A null dcids field becomes an empty list, and blanks and spaces are dropped: ' 1, ,2 ,'
        // gives [1, 2].
        String dcIdStr = StringUtils.defaultString(grayVersion.getString("dcids"));
        this.dcIds = Arrays.stream(dcIdStr.split(",")).map(String::trim)
                .filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }

    public String getProdNum() {
        return prodNum;
    }

    public String getAppGroup() {
        return appGroup;
    }

    /**
     * 逗号分隔的应用id
     */
    public String getAppIds() {
        return appIds;
    }

    public long getUpdateId() {
        return updateId;
    }

    public List<String> getDcIds() {
        return dcIds;
    }

    @Override
    public String toString() {
        return "GrayOperationParam{" +
                "prodNum='" + prodNum + '\'' +
                ", appGroup='" + appGroup + '\'' +
                ", appIds='" + appIds + '\'' +
                ", updateId=" + updateId +
                ", dcIds=" + dcIds +
                '}';
    }
}
