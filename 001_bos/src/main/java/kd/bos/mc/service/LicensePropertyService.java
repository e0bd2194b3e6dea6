/*
 * Reads the key and value rows stored for one license file and turns each row into a
 * LicenseProperty, so callers get an old-style license as a list of properties.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.license.LicenseProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 许可属性服务类，旧版许可文件以属性键值对保存
 */
public class LicensePropertyService {

    private LicensePropertyService() {
    }

    /**
     * @param licenseId 许可文件id
     */
    public static List<LicenseProperty> getLicenseByLicenseID(String licenseId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("t_mc_license_property_entity", "key,value",
                new QFilter[]{new QFilter("licenseid", "=", licenseId)});
        // Sized to the row count. An id with no rows yields an empty list, not null.
        List<LicenseProperty> rs = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            rs.add(new LicenseProperty(row.getString("key"), row.getString("value")));
        }
        return rs;
    }
}
