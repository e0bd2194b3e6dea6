/*
 * Fills a DataCenter given to the constructor one step at a time; each step returns this, so calls
 * can be chained, and create returns the same object. createDbCenterTemplate must run before
 * createDataBase. It loads the template and its children into templateList, and createDataBase
 * reads that list. createDataBase turns each entry with split keys into a DataBase, and an entry
 * is dropped if all its keys were already taken by earlier entries.
 */
package kd.bos.mc.datacenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.DbKey;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.mode.YzjCompany;
import kd.bos.mc.service.DbCenterTemplateService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.CommonUtils;

public class DefaultDataCenterBuilder implements DataCenterBuilder {
    /**
     * 默认登录类型
     */
    private static final String DEFAULT_LOGIN_TYPE = "2";

    /**
     * 数据中心领域模型
     */
    private DataCenter dataCenter;

    /**
     * Filled by createDbCenterTemplate (children in id order, then the template itself) and read
     * by createDataBase.
     */
    private List<DynamicObject> templateList = new ArrayList<>();

    /**
     * The builder changes this instance in place.
     */
    public DefaultDataCenterBuilder(DataCenter dataCenter) {
        this.dataCenter = dataCenter;
    }

    /**
     * 填充租户数据
     *
     * @param tenantId 租户编码
     * @return
     * @throws Exception
     */
    @Override
    public DataCenterBuilder createTenant(String tenantId) throws Exception {
        // An unknown tenant number leaves the tenant id unchanged.
        Tenant tenant = TenantService.getTenantByTenantNumber(tenantId);
        if (tenant != null) {
            dataCenter.setTenantId(tenant.getId());
        }
        return this;
    }

    /**
     * 填充云之家数据
     *
     * @param yzjCompany 云之家
     * @return
     * @throws Exception
     */
    @Override
    public DataCenterBuilder createYzjCompany(YzjCompany yzjCompany) throws Exception {
        // Only a null company sets the default login type; a non-null one leaves the login type
        // untouched.
        if(yzjCompany == null){
            dataCenter.setLoginType(DEFAULT_LOGIN_TYPE);
        }
        return this;
    }

    /**
     * 填充数据库规则模板
     *
     * @param templateId 数据库规则模板Id
     * @return
     * @throws Exception
     */
    @Override
    public DataCenterBuilder createDbCenterTemplate(Long templateId) throws Exception {
        List<String> childrenIds = DbCenterTemplateService.getChildrenId(templateId);

        // Child ids come back as strings and are parsed to longs; with no children the list keeps
        // whatever it held.
        if(childrenIds.size() > 0){
            //根据分库模板分组id查询分库模板
            List<Long> ids = childrenIds.stream().map(Long::parseLong).collect(Collectors.toList());
            DynamicObject[] dynamicObjects = DbCenterTemplateService.getTemplatesByNumbers(ids);
            // Children are sorted by primary key ascending and replace the previous list.
            this.templateList = Arrays.stream(dynamicObjects)
                    .sorted(Comparator.comparing(n-> (Long) n.getPkValue()))
                    .collect(Collectors.toList());
        }

        DynamicObject template = DbCenterTemplateService.getTemplate(templateId);
        // The parent template goes last, so its entries are processed after the children's and
        // lose any key a child already claimed.
        this.templateList.add(template);

        // The data center's rule is the parent template's number.
        dataCenter.setDbRule(template.getString("number"));
        return this;
    }

    /**
     * 填充数据库数据
     *
     * @param DBConnectionId 数据库连接Id
     * @return
     * @throws Exception
     */
    @Override
    public DataCenterBuilder createDataBase(Long DBConnectionId) throws Exception {
        List<DataBase> dataBaseList = new ArrayList<>(16);
        // Shared across all templates and entries, so each key is assigned to at most one
        // DataBase; matching depends on DbKey's equality.
        Set<DbKey> dbKeySet = new HashSet<>();

        for (DynamicObject template : this.templateList) {
            DynamicObjectCollection dbSources = (DynamicObjectCollection) template.get("entryentity");
            for (DynamicObject db : dbSources) {
                DataBase dataBase = new DataBase();
                List<String> numbers = new ArrayList<>();
                List<Long> ids = new ArrayList<>();
                DynamicObjectCollection dbKeys = db.getDynamicObjectCollection("dbkey");
                // Entries with no key collection produce nothing.
                if (dbKeys == null) {
                    continue;
                }
                boolean needAdd = false;
                for (DynamicObject dbKey : dbKeys) {
                    DbKey __dbKey = new DbKey();
                    // Key rows with no referenced record are skipped.
                    if (dbKey.get("fbasedataId") == null) {
                        continue;
                    }
                    String number = ((DynamicObject) dbKey.get("fbasedataId")).getString("number");
                    String name = ((DynamicObject) dbKey.get("fbasedataId")).getString("name");
                    Long id = ((DynamicObject) dbKey.get("fbasedataId")).getLong("id");

                    __dbKey.setId(id);
                    __dbKey.setName(name);
                    __dbKey.setNumber(number);

                    // A key already used by an earlier entry is skipped for this one.
                    if (dbKeySet.contains(__dbKey)) {
                        continue;
                    }
                    dbKeySet.add(__dbKey);
                    numbers.add(number);
                    ids.add(id);

                    needAdd = true;
                }

                // Entries whose keys were all skipped produce no DataBase.
                if (!needAdd) {
                    continue;
                }

                String dbName = db.getString("dbname");
                dataBase.setDbId(DBConnectionId);
                dataBase.setIds(numbers);
                dataBase.setSplitList(ids);
                dataBase.setDbName(dbName);
                // Instance name comes from the first kept key, e.g. code "dc1" and key "fi" give
                // "dc1_fi"; dotted numbers are first reduced by CommonUtils.getDbKeyNumber.
                String number = numbers.get(0);
                if (number.contains(".")){
                    number = CommonUtils.getDbKeyNumber(number);
                }
                dataBase.setDbinstance(String.format("%s_%s", dataCenter.getCode(), number));
                dataBaseList.add(dataBase);
            }
        }

        // Replaces any earlier database list.
        dataCenter.setDataBaseList(dataBaseList);

        return this;
    }

    /**
     * 填充默认数据中心标识
     *
     * @param isDefault 是否是默认数据中心
     * @return
     * @throws Exception
     */
    @Override
    public DataCenterBuilder isDefault(Boolean isDefault) throws Exception {
        // Null leaves the existing default flag as it is.
        if(isDefault != null){
            dataCenter.setDefault(isDefault);
        }
        return this;
    }

    /**
     * 填充启用标识
     *
     * @param enable 启用标识
     * @return
     * @throws Exception
     */
    @Override
    public DataCenterBuilder isEnable(Boolean enable) throws Exception {
        // Null leaves the existing enable flag as it is.
        if(enable != null){
            dataCenter.setEnable(enable);
        }
        return this;
    }

    @Override
    public DataCenter create() throws Exception {
        return dataCenter;
    }


}
