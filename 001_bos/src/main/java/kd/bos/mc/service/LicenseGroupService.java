/*
 * Looks up license groups by number or id, and creates the group named in an ISV module license
 * when it does not exist yet. Depending on the lookup, a missing group gives 0, an empty string or
 * null.
 */
package kd.bos.mc.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.kd.tenant.license.ModuleLicenseInfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 许可分组服务类(mc_licensegroup)
 */
public class LicenseGroupService {

    private static final String ENTITY = "mc_licensegroup";

    private LicenseGroupService() {
    }

    /**
     * @return 分组不存在时返回 0
     */
    public static long getIdByNumber(String number) {
        // 0 stands for "no group".
        DynamicObject data = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[]{new QFilter("number", "=", number)});
        if (Objects.isNull(data)) {
            return 0L;
        }
        return data.getLong("id");
    }

    public static Map<Long, String> getIdNumberMap(List<String> numbers) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id,number",
                new QFilter[]{new QFilter("number", "in", numbers)});
        // Maps id to number; numbers with no group are simply missing from the map.
        Map<Long, String> rs = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            rs.put(row.getLong("id"), row.getString("number"));
        }
        return rs;
    }

    public static String getNameById(long id) {
        DynamicObject data = QueryServiceHelper.queryOne(ENTITY, "name", new QFilter[]{new QFilter("id", "=", id)});
        if (Objects.isNull(data)) {
            return StringUtils.getEmpty();
        }
        return data.getString("name");
    }

    public static DynamicObject getByNumber(String number) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,number,name",
                new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * 分组是否为 ISV 开发商的分组
     */
    public static boolean hasIsvCode(ModuleLicenseInfo info) {
        // True when the license carries a non-empty ISV code.
        return StringUtils.isNotEmpty(info.getIsvCode());
    }

    /**
     * 保存 ISV 许可中的分组，已存在时返回已有分组
     */
    public static DynamicObject save4IsvLicense(ModuleLicenseInfo info) {
        // The module name serves as both the number and the name of the group.
        String number = info.getModuleName();
        DynamicObject group = getByNumber(number);
        // An existing group with that number is returned unchanged, so a second call for the same
        // module does not create another group.
        if (Objects.nonNull(group)) {
            return group;
        }
        group = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        group.set("number", number);
        group.set("name", number);
        SaveServiceHelper.save(new DynamicObject[]{group});
        // The object just saved is returned, so the caller receives the new group.
        return group;
    }
}
