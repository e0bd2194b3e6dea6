/*
 * Plain mutable bean holding one gray-upgrade history record: the environment, final state, begin
 * and end time, product name, number and version, app group and app ids, display name, operator,
 * update id, tenant numbers, data center ids and an all-app flag. No setter validates its input.
 * Until they are set, the primitive fields read 0 or false and the object fields read null.
 */
package kd.bos.mc.upgrade.pojo;

import java.util.Date;

import kd.bos.mc.upgrade.gray.GrayAppUtils;

public class GrayHistoryDTO {
    private long envId;
    /**
     * Stays null until setFinalState is called.
     */
    private GrayAppUtils.FinalState finalState;
    /**
     * getBeginDate and getEndDate return the stored Date object itself, and the setters store the
     * caller's object, so changing that Date from outside changes this record.
     */
    private Date beginDate;
    private Date endDate;
    private String prodName;
    private String prodNum;
    private String prodVer;
    private String appGroup;
    /**
     * appIds, tenantNumbs and dcIds each hold several values packed into a single String; nothing
     * here splits or checks them.
     */
    private String appIds;
    private String displayName;
    private long operatorId;
    private long updateId;
    private String tenantNumbs;
    private String dcIds;
    /**
     * Defaults to false when never set.
     */
    private boolean allAppGray;

    public long getEnvId() {
        return envId;
    }

    public void setEnvId(long envId) {
        this.envId = envId;
    }

    public GrayAppUtils.FinalState getFinalState() {
        return finalState;
    }

    public void setFinalState(GrayAppUtils.FinalState finalState) {
        this.finalState = finalState;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getProdName() {
        return prodName;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    public String getProdNum() {
        return prodNum;
    }

    public void setProdNum(String prodNum) {
        this.prodNum = prodNum;
    }

    public String getProdVer() {
        return prodVer;
    }

    public void setProdVer(String prodVer) {
        this.prodVer = prodVer;
    }

    public String getAppGroup() {
        return appGroup;
    }

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    public String getAppIds() {
        return appIds;
    }

    public void setAppIds(String appIds) {
        this.appIds = appIds;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(long operatorId) {
        this.operatorId = operatorId;
    }

    public long getUpdateId() {
        return updateId;
    }

    public void setUpdateId(long updateId) {
        this.updateId = updateId;
    }

    public String getTenantNumbs() {
        return tenantNumbs;
    }

    public void setTenantNumbs(String tenantNumbs) {
        this.tenantNumbs = tenantNumbs;
    }

    public String getDcIds() {
        return dcIds;
    }

    public void setDcIds(String dcIds) {
        this.dcIds = dcIds;
    }

    public boolean isAllAppGray() {
        return allAppGray;
    }

    public void setAllAppGray(boolean allAppGray) {
        this.allAppGray = allAppGray;
    }
}
