/*
 * Stores the raw text of license documents per tenant. They are read back by id, by product
 * instance code, or to restore an earlier license. save turns one License into one record, and the
 * multi-row reads return the newest first.
 */
package kd.bos.mc.service;

import java.util.Date;
import java.util.Objects;
import java.util.Set;

import com.kd.tenant.license.License;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.mode.Tenant;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 许可文件服务类，保存导入/获取的授权书原文
 */
public class LicenseFileService {

    private static final String ENTITY = "t_mc_license_file_entity";

    private static final String FIELDS = "id,number,softwarename,content";

    private LicenseFileService() {
    }

    /**
     * 保存授权书原文
     *
     * @return 许可文件id
     */
    public static String save(License license, Tenant tenant) {
        // The number is the license id, or the product instance id when the license id is empty.
        // For example, an empty id with instance P1 gives number P1.
        String number = license.getId();
        if (StringUtils.isEmpty(number)) {
            number = license.getProductInstanceID();
        }
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        file.set("number", number);
        file.set("softwarename", license.getSoftwareName());
        file.set("content", license.getContent());
        file.set("prodinstcode", license.getProductInstanceID());
        file.set("tenantid", tenant.getId());
        file.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{file});
        // The primary key the save left on the object is returned as a string.
        return String.valueOf(file.getPkValue());
    }

    public static String getSoftwareNameByProductCode(String productCode, long tenantId) {
        // A product code and tenant pair with no file gives an empty string.
        DynamicObject file = QueryServiceHelper.queryOne(ENTITY, "softwarename", new QFilter[]{
                new QFilter("prodinstcode", "=", productCode),
                new QFilter("tenantid", "=", tenantId)
        });
        if (Objects.isNull(file)) {
            return StringUtils.getEmpty();
        }
        return file.getString("softwarename");
    }

    /**
     * 获取历史许可，用于恢复
     */
    public static DynamicObject get4Recover(String id) {
        // id must be numeric text; otherwise parseLong throws NumberFormatException.
        return QueryServiceHelper.queryOne(ENTITY, "number,content", new QFilter[]{
                new QFilter("id", "=", Long.parseLong(id))
        });
    }

    public static DynamicObjectCollection get4Cosmic(Set<String> fileIds) {
        // Each string id is parsed to a long before the in filter, and results are ordered by
        // createtime, newest first.
        Object[] ids = fileIds.stream().map(Long::parseLong).toArray();
        return QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{new QFilter("id", "in", ids)}, "createtime desc");
    }

    /**
     * 获取未关联许可文件的许可(按产品实例码)对应的文件
     */
    public static DynamicObjectCollection getByProductCodes(long tenantId, Set<String> productCodes) {
        // Limited to one tenant and sorted newest first, so repeated uploads for one instance code
        // come latest first.
        return QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{
                new QFilter("tenantid", "=", tenantId),
                new QFilter("prodinstcode", "in", productCodes)
        }, "createtime desc");
    }
}
