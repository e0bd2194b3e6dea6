/*
 * Copies an AuditLogInfo field by field into a new mc_audit_log dynamic object and returns it
 * without saving; persisting it is left to the caller.
 */
package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.AuditLogInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AuditLogService {

    public static DynamicObject entityToDynamicObject(AuditLogInfo auditLogInfo) {
        // The object is created from the entity definition, so fields not set below keep whatever
        // that definition gives them.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("mc_audit_log");
        dynamicObject.set("userid", auditLogInfo.getUserid());
        dynamicObject.set("opname", auditLogInfo.getOpname());
        dynamicObject.set("opdesc", auditLogInfo.getOpdesc());
        dynamicObject.set("opdate", auditLogInfo.getOpdate());
        dynamicObject.set("modifybillno", auditLogInfo.getModifybillno());
        dynamicObject.set("bizobjname", auditLogInfo.getBizobjname());
        dynamicObject.set("modifybillid", auditLogInfo.getModifybillid());
        dynamicObject.set("modifycontent", auditLogInfo.getModifycontent());
        // This is the one field whose entity name differs from its getter: an underscore precedes
        // the tag suffix.
        dynamicObject.set("modifycontent_tag", auditLogInfo.getModifycontentTag());
        dynamicObject.set("modifyfields", auditLogInfo.getModifyfields());
        dynamicObject.set("clienttype", auditLogInfo.getClienttype());
        dynamicObject.set("bizobjnumber", auditLogInfo.getBizobjnumber());
        return dynamicObject;
    }
}
