/*
 * Stores and reads web-client file lists in t_mc_web_client_files, one row per file, keyed by
 * tenant id and keys. saveWebClientFiles replaces the whole set for a tenant and keys pair by
 * deleting and then inserting, copying the shared dcid, isv, tenant id and keys onto each row.
 * getWebClientFilesByKeysAndTenant rebuilds a WebClientFiles from those rows, taking the shared
 * fields from the first row.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.api.bo.File;
import kd.bos.mc.api.bo.WebClientFiles;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WebClientFilesDataService {

    public static void saveWebClientFiles(WebClientFiles webClientFiles) {
        // A null object or a null file list returns before the delete, so existing rows stay
        // untouched.
        if (webClientFiles == null || webClientFiles.getFiles() == null) {
            return;
        }
        //删除租户key对应的所有文件，避免有变化的文件
        DeleteServiceHelper.delete("t_mc_web_client_files", new QFilter[]{
                new QFilter("tenantid", "=", webClientFiles.getTenantId()),
                new QFilter("keys", "=", webClientFiles.getKeys())
        });

        // The delete above has already run, so an empty file list saves nothing and leaves the
        // tenant and keys with no rows.
        List<DynamicObject> saveList = new ArrayList<>(100);
        for (File file : webClientFiles.getFiles()) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("t_mc_web_client_files");
            object.set("dcid", webClientFiles.getDcid());
            object.set("enable", Boolean.TRUE);
            object.set("isv", webClientFiles.getIsv());
            object.set("tenantid", webClientFiles.getTenantId());
            object.set("keys", webClientFiles.getKeys());
            // Each row gets its own new Date, so upload times within one batch can differ
            // slightly.
            object.set("uploadtime", new Date());

            object.set("destPath", file.getDestPath());
            object.set("fileServerPath", file.getFileServerPath());
            object.set("serverType", file.getServerType());
            object.set("needupdate", file.isNeedUpdate());
            object.set("name", file.getName());
            saveList.add(object);
        }
        // All new rows are written in a single save call.
        if (!saveList.isEmpty()) {
            DynamicObject[] saveArray = new DynamicObject[saveList.size()];
            SaveServiceHelper.save(saveList.toArray(saveArray));
        }

    }

    private static String getColumns() {
        return "dcid,enable,isv,keys,needupdate," +
                "uploadtime,dcid,fileServerPath,destPath," +
                "name,serverType,tenantid";
    }

    /**
     * 根据keys和租户编号获取网页客户端文件列表
     */
    public static WebClientFiles getWebClientFilesByKeysAndTenant(String keys, String tenantId) {
        // With no matching rows, this empty WebClientFiles is returned rather than null, and its
        // file list is never set.
        WebClientFiles webClientFiles = new WebClientFiles();
        DynamicObject[] objectList = BusinessDataServiceHelper.load("t_mc_web_client_files",
                getColumns(),
                new QFilter[]{
                        new QFilter("tenantid", "=", tenantId),
                        new QFilter("keys", "=", keys)
                });
        if (objectList != null && objectList.length > 0) {
            List<File> fileList = new ArrayList<>(10);
            for (int i = 0; i < objectList.length; i++) {
                DynamicObject object = objectList[i];
                // Shared fields are read from the first row only; rows written together by
                // saveWebClientFiles carry the same values.
                if (i == 0) {
                    webClientFiles = new WebClientFiles();
                    webClientFiles.setDcid(Tools.getString(object.get("dcid")));
                    webClientFiles.setIsv(Tools.getString(object.get("isv")));
                    webClientFiles.setTenantId(Tools.getString(object.get("tenantid")));
                    webClientFiles.setKeys(Tools.getString(object.get("keys")));
                }

                File file = new File();
                file.setNeedUpdate(CommonUtils.getBoolean(object.get("needupdate")));
                file.setDestPath(Tools.getString(object.getString("destPath")));
                file.setName(Tools.getString(object.getString("name")));
                file.setServerType(Tools.getString(object.getString("serverType")));
                file.setFileServerPath(Tools.getString(object.getString("fileServerPath")));
                fileList.add(file);
            }
            webClientFiles.setFiles(fileList);
        }
        return webClientFiles;
    }
}
