/*
 * Reads inte_language records and decides which languages a tenant may use under its license
 * groups. hasGroupRight maps a language number to a license group through Constants.LANG_LIC_MAP,
 * and defers to LicenseService only when that group resolves to an id. getNoGroupRightList and
 * getDeployLanguageList filter through it. The list builders turn query rows into Language objects
 * in the caller's id order. For a cluster, getDeployLanguageList builds one map per tenant holding
 * data centers, tenant number, licensed language numbers and the pusher's default operation.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.Constants;
import kd.bos.mc.mode.Language;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.utils.LanguagePusher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 语言服务类(inte_language)
 */
public class LanguageService {

    private static final String ENTITY = "inte_language";

    private static final String FIELDS = "id,number,name,description";

    /**
     * 支持启用的语言编码
     */
    public static final String[] SUPPORTED_LANGUAGES = {"zh_CN", "en_US", "zh_TW"};

    private LanguageService() {
    }

    /**
     * 租户是否拥有该语言的许可分组，无需许可的语言返回 true
     */
    public static boolean hasGroupRight(long tenantId, String signature, String langNumber) {
        String groupNumber = Constants.LANG_LIC_MAP.get(langNumber);
        // A language absent from the map needs no license; a group number with no record (id 0) is
        // also allowed.
        if (StringUtils.isEmpty(groupNumber)) {
            return true;
        }
        long groupId = LicenseGroupService.getIdByNumber(groupNumber);
        if (groupId == 0) {
            return true;
        }
        return LicenseService.hasGroupRight(tenantId, signature, groupId);
    }

    /**
     * 获取无许可的语言
     *
     * @param langNumbs 语言编码-名称
     * @return 无许可的语言编码-名称
     */
    public static Map<String, String> getNoGroupRightList(long tenantId, String signature, Map<String, String> langNumbs) {
        // LinkedHashMap keeps the input map's iteration order in the result.
        Map<String, String> rs = new LinkedHashMap<>();
        for (Map.Entry<String, String> lang : langNumbs.entrySet()) {
            if (!hasGroupRight(tenantId, signature, lang.getKey())) {
                rs.put(lang.getKey(), lang.getValue());
            }
        }
        return rs;
    }

    public static DynamicObject getIntLanguageByNum(String number) {
        return QueryServiceHelper.queryOne(ENTITY, FIELDS, new QFilter[]{new QFilter("number", "=", number)});
    }

    public static DynamicObject[] getIntLanguageByNumbers(List<String> numbers) {
        return BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[]{new QFilter("number", "in", numbers)});
    }

    public static DynamicObjectCollection getLanguages(Object[] ids) {
        return QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{new QFilter("id", "in", ids)});
    }

    public static List<Language> getLanguageListByIds(List<Long> ids) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{new QFilter("id", "in", ids)});
        // Rows are indexed by id so the loop below emits them in the order of ids and skips ids
        // with no row; e.g. ids [3, 1, 9] with rows for 1 and 3 give 3 then 1.
        Map<Long, DynamicObject> idMap = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            idMap.put(row.getLong("id"), row);
        }
        List<Language> rs = new ArrayList<>(ids.size());
        for (Long id : ids) {
            DynamicObject row = idMap.get(id);
            if (row == null) {
                continue;
            }
            Language language = new Language();
            language.setId(id);
            language.setNumber(row.getString("number"));
            language.setName(row.getString("name"));
            language.setDescription(row.getString("description"));
            rs.add(language);
        }
        return rs;
    }

    /**
     * 按传入顺序获取语言，第一个语言为默认语言
     */
    public static List<Language> getIntLanguageListByIds(List<Long> ids) {
        List<Language> rs = getLanguageListByIds(ids);
        // Marks the first language left after skipping as default; an empty result leaves nothing
        // marked.
        if (!rs.isEmpty()) {
            rs.get(0).setDefault(true);
        }
        return rs;
    }

    /**
     * 获取集群下各租户需发布的语言配置(i18n.language)
     */
    public static List<Map<String, Object>> getDeployLanguageList(long envId) {
        List<Long> tenantIds = TenantService.getTenantIDByClusterID(envId);
        List<Map<String, Object>> rs = new ArrayList<>(tenantIds.size());
        for (Long tenantId : tenantIds) {
            Tenant tenant = TenantService.getTenantByTenantID(tenantId);
            // Only licensed languages are pushed; tenant.getLanguage() is streamed directly, so it
            // must not be null.
            List<String> languages = tenant.getLanguage().stream()
                    .map(Language::getNumber)
                    .filter(number -> hasGroupRight(tenant.getId(), tenant.getSignature(), number))
                    .collect(Collectors.toList());
            Map<String, Object> data = new HashMap<>(4);
            // accountId carries the list of enabled data-center ids, and tenantId carries the
            // tenant's bill number rather than its numeric id.
            data.put("accountId", DataCenterService.getEnableDCIdListByTenantId(tenantId));
            data.put("tenantId", tenant.getBillNo());
            data.put("language", languages);
            data.put("operate", LanguagePusher.DEFAULT_OPERATE);
            rs.add(data);
        }
        return rs;
    }
}
