/*
 * Appends a history row to mc_grayversion_record for one gray release. It copies the product
 * details from ProductInfo, stamps createtime and modifytime with the current time and records the
 * state GRAYING. Each call adds a new row and never updates an earlier one.
 */
package kd.bos.mc.upgrade.gray;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GrayVersionRecordService {

    /**
     * Called by GrayVersionService.saveGrayVersion after the current row in mc_grayversion has
     * been upserted, with the same arguments.
     */
    public static void save(long envId, long updateId, String tenantNumbs, boolean allAppGray, String dcIds, ProductInfo productInfo) {
        String prodNum = productInfo.getNumber();
        DynamicObject version = BusinessDataServiceHelper.newDynamicObject("mc_grayversion_record");
        version.set("envid", envId);
        version.set("prodnum", prodNum);
        version.set("createtime", new Date());
        version.set("modifytime", new Date());
        version.set("prodname", productInfo.getName());
        version.set("prodnum", prodNum);
        version.set("prodver", productInfo.getVersion());
        version.set("displayname", productInfo.getDisplayName());
        version.set("appgroup", productInfo.getAppGroup());
        version.set("appids", productInfo.getAppIds());
        version.set("state", GrayAppUtils.GrayState.GRAYING);
        version.set("updateid", updateId);
        version.set("tenantnumbs", tenantNumbs);
        version.set("dcids", dcIds);
        version.set("allappgray", allAppGray);
        SaveServiceHelper.save(new DynamicObject[]{version});
    }
}
