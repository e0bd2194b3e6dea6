/*
 * Turns each GrayHistoryDTO into a new "mc_grayhistory" record and stores it through
 * SaveServiceHelper, one at a time or as a batch. It also loads a cluster's history with its
 * newest end date first, as GrayHistoryView uses it. Both paths use the field names from
 * GrayHistoryEntity, so records written here can be read back field by field.
 */
package kd.bos.mc.upgrade.gray;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.upgrade.pojo.GrayHistoryDTO;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description: 灰度历史记录的持久化和查询
 */
public class GrayHistoryService {


    /**
     * 保存历史记录数据
     */
    public void save(GrayHistoryDTO dto) {
            // A new record is created for each call, so saving the same DTO twice gives two
            // history rows.
            DynamicObject saveObject = createSaveObject(dto);
            SaveServiceHelper.save(new DynamicObject[]{saveObject});
    }

    public void saveBatch(List<GrayHistoryDTO> dtos) {
        // All DTOs go into one save call.
        SaveServiceHelper.save(dtos.stream().map(this::createSaveObject).toArray(DynamicObject[]::new));
    }

    private DynamicObject createSaveObject(GrayHistoryDTO dto) {
        // Each DTO becomes a new entity object; the final state is stored as the enum and the
        // operator as its user id.
        DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject(GrayHistoryEntity.ENTITY_NAME);
        saveObj.set(GrayHistoryEntity.ENV_ID, dto.getEnvId());
        saveObj.set(GrayHistoryEntity.BEGIN_DATE, dto.getBeginDate());
        saveObj.set(GrayHistoryEntity.END_DATE, dto.getEndDate());
        saveObj.set(GrayHistoryEntity.OPERATOR, dto.getOperatorId());
        saveObj.set(GrayHistoryEntity.UPDATE_ID, dto.getUpdateId());
        saveObj.set(GrayHistoryEntity.FINAL_STATE, dto.getFinalState());
        saveObj.set(GrayHistoryEntity.PROD_NAME, dto.getProdName());
        saveObj.set(GrayHistoryEntity.PROD_NUM, dto.getProdNum());
        saveObj.set(GrayHistoryEntity.PROD_VER, dto.getProdVer());
        saveObj.set(GrayHistoryEntity.DISPLAY_NAME, dto.getDisplayName());
        saveObj.set(GrayHistoryEntity.APP_IDS, dto.getAppIds());
        saveObj.set(GrayHistoryEntity.APP_GROUP, dto.getAppGroup());
        saveObj.set(GrayHistoryEntity.DISPLAY_DATACENTERS, dto.getTenantNumbs());
        saveObj.set(GrayHistoryEntity.DATACENTER_IDS, dto.getDcIds());
        saveObj.set(GrayHistoryEntity.ALL_APP_GRAY, dto.isAllAppGray());
        return saveObj;
    }


    public DynamicObject[] loadHistoryData(long envId) {
        // Newest end date first, so the latest finished gray upgrade is listed at the top.
        String oderByExpr = "enddate DESC ";
        // Only the cluster id filters the rows; every field named in GrayHistoryEntity is
        // requested.
        return BusinessDataServiceHelper.load(GrayHistoryEntity.ENTITY_NAME, EntityUtils.getAllFieldStr(GrayHistoryEntity.class),
                new QFilter[] {new QFilter(GrayHistoryEntity.ENV_ID, "=", envId)}, oderByExpr);
    }
}
