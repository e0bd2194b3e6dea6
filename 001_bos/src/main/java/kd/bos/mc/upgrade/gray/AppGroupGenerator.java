/*
 * Hands out app group names of the form "g" plus a five-digit zero-padded number, keeping the last
 * issued name in one row per environment. nextAppGroup first reuses the BOS group when one is
 * recorded and either an all-app gray group exists or the tag is "bos-all". Otherwise it reuses
 * the group already recorded for the same tag and product. Failing that it issues the next number
 * after the stored sequence, or "g00001" when no sequence exists yet. Each result, reused or new,
 * is recorded through the record service against tag and product.
 */
package kd.bos.mc.upgrade.gray;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.service.AppGroupGeneratorRecordService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class AppGroupGenerator {
    /** 最新的BOS应用分组名称 */
    public static final String TAG_BOS = "bos-all";

    /** 初始版本 */
    public static final String INITIAL_APP_GROUP = "g00001";

    /** 最大分区编号 */
    public static final int MAX_PART_VERSION = 99999;

    /** 前缀 */
    public static final String APP_GROUP_PREFIX = "g";

    private long envId;
    private AppGroupGeneratorDAO appGroupGeneratorDAO;
    private AppGroupGeneratorRecordService appGroupGeneratorRecordService;

    /**
     * 生成下一个版本
     * @param tag 应用版本号
     * @param prod 升级包
     * @return 下一个版本号
     */
    public synchronized String nextAppGroup(String tag, String prod) {
        String res = INITIAL_APP_GROUP;
        String bosAppGroup = appGroupGeneratorRecordService.getBosAppGroup();
        String sequence = appGroupGeneratorDAO.getAppGroup();
        // The BOS branch wins over every other case; for example tag "bos-all" with a recorded BOS
        // group returns that group without touching the sequence.
        if(StringUtils.isNotEmpty(bosAppGroup) && (GrayAppUtils.existsAllAppGrayAppGroup(envId) || TAG_BOS.equals(tag))){
            res = bosAppGroup;
        }else if(StringUtils.isNotEmpty(sequence)){
            // A group already recorded for this tag and product is reused and the sequence is left
            // unchanged.
            String appGroup = appGroupGeneratorRecordService.getAppGroup(tag, prod);
            if(StringUtils.isNotEmpty(appGroup)){
                res = appGroup;
            }else{
                res = next(sequence);
                appGroupGeneratorDAO.saveAppGroup(res);
            }
        }else{
            // No stored sequence yet: "g00001" is returned and saved as the starting sequence.
            appGroupGeneratorDAO.saveAppGroup(res);
        }
        appGroupGeneratorRecordService.saveAppGroupRecord(res, tag, prod);
        return res;
    }

    private String next(String appGroup){
        // Strips the prefix and adds one, e.g. "g00042" gives 43; a sequence without a numeric
        // tail throws NumberFormatException.
        int verNum =  Integer.parseInt(appGroup.substring(APP_GROUP_PREFIX.length())) + 1;
        // Wraps around: "g99999" gives 100000, which exceeds the maximum, so "g00001" is returned
        // again.
        if(verNum > MAX_PART_VERSION){
            return INITIAL_APP_GROUP;
        }
        String verNumStr = String.valueOf(verNum);
        StringBuilder res = new StringBuilder(APP_GROUP_PREFIX);
        // Pads to five digits: 43 has two digits, so three zeros are added, giving "g00043";
        // numbers that already have five digits get no padding.
        if(verNumStr.length() < 5){
            for (int i = 0; i < 5- verNumStr.length(); i++) {
                res.append("0");
            }
        }
        res.append(verNum);
        return res.toString();
    }

    public AppGroupGenerator(long envId) {
        this.envId = envId;
        this.appGroupGeneratorDAO = new AppGroupGeneratorDAO(envId);
        this.appGroupGeneratorRecordService = new AppGroupGeneratorRecordService(envId);
    }

    /**
     * Reads and writes the one row of mc_appgroup_generator filtered by envid that holds the last
     * issued group.
     */
    private static class AppGroupGeneratorDAO {
        private static final String ENTITY_NAME = "mc_appgroup_generator";

        private static final String FIELD_ID = "id";

        private static final String FIELD_APP_GROUP = "appgroup";

        private static final String FIELD_ENV_ID = "envid";

        private static final String FIELD_CREATE_TIME = "createtime";

        private static final String FIELD_MODIFY_TIME = "modifytime";

        private long envId;

        AppGroupGeneratorDAO(long envId) {
            this.envId = envId;
        }

        private String getAppGroup(){
            DynamicObject object = QueryServiceHelper.queryOne(ENTITY_NAME, FIELD_APP_GROUP, new QFilter[]{
                    new QFilter(FIELD_ENV_ID, "=", envId)
            });
            if(object != null){
                return object.getString(FIELD_APP_GROUP);
            }
            // An empty string means no row, which nextAppGroup treats as having no sequence yet.
            return "";
        }

        /**
         * Updates the existing row with the new group and modify time, or inserts one through
         * addNew when the environment has none.
         */
        private void saveAppGroup(String appGroup){
            DynamicObject object = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, getAllSelectFields(), new QFilter[]{
                    new QFilter(FIELD_ENV_ID, "=", envId)
            });
            if(object == null){
                addNew(appGroup);
            }else{
                object.set(FIELD_APP_GROUP, appGroup);
                object.set(FIELD_MODIFY_TIME, new Date());
                SaveServiceHelper.save(new DynamicObject[]{object});
            }
        }

        private void addNew(String appGroup) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            object.set(FIELD_APP_GROUP, appGroup);
            object.set(FIELD_ENV_ID, envId);
            object.set(FIELD_CREATE_TIME, new Date());
            object.set(FIELD_MODIFY_TIME, new Date());
            SaveServiceHelper.save(new DynamicObject[]{object});
        }

        private String getAllSelectFields() {
            return String.join(",", FIELD_ID,
                    FIELD_APP_GROUP,
                    FIELD_ENV_ID,
                    FIELD_CREATE_TIME,
                    FIELD_MODIFY_TIME);
        }
    }
}
