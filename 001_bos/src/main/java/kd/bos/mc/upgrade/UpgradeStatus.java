/*
 * Lists segment statuses, each with three values: an English status key, a Chinese description and
 * a numeric code string. get looks a status up by code and getByStatus by key; both return UNKNOWN
 * when nothing matches. getDescription turns a key into the text shown in the upgrade grid, and
 * getFinishStatus lists the keys that mean a segment has ended.
 */
package kd.bos.mc.upgrade;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public enum UpgradeStatus {
	FAILED("failed", "失败", "0"), SUCCESS("success", "成功", "1"), UPDATING("updating", "执行中", "2"),
	WAITING("waiting", "等待", "3"), READY("ready", "就绪", "4"),WARNING("warning", "成功(有警告)","5"),SKIP("skip", "当前最新","6"),
    ERROR("error", "错误", "-1"), UNKNOWN("unknown", "未执行", "-2");

    private static final Logger LOG = LoggerBuilder.getLogger(UpgradeStatus.class);
    private String status; // 英文状态
    private String description; // 中文描述
    private String code; // 数字描述

    public static final String KY = "status";

    private UpgradeStatus(String status, String description, String code) {
        this.status = status;
        this.description = description;
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    /**
     * The setters change the enum constant itself, so every user of that constant sees the new
     * value.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Matches on the numeric code string, e.g. get("6") gives SKIP; null or an unknown code gives
     * UNKNOWN.
     */
    public static UpgradeStatus get(String code) {
        for (UpgradeStatus value : UpgradeStatus.values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }

        return UpgradeStatus.UNKNOWN;
    }

    /**
     * Exact, case-sensitive match on the English key; empty or null input gives UNKNOWN.
     */
    public static UpgradeStatus getByStatus(String status) {
    	if(StringUtils.isEmpty(status)) {
    		return UpgradeStatus.UNKNOWN;
    	}
        for (UpgradeStatus value : UpgradeStatus.values()) {
            if (value.status.equals(status)) {
                return value;
            }
        }

        return UpgradeStatus.UNKNOWN;
    }

    /**
     * An unknown key gives UNKNOWN's description "未执行".
     */
    public static String getDescription(String status) {
        return getByStatus(status).getDescription();
    }
    
    /**
     * 返回表示分段已完成的状态列表
     * @return List<String>
     */
    public static List<String> getFinishStatus(){
    	// Finished means success, warning, failed, error or skip; waiting, ready, updating and
    	// unknown count as not finished.
    	return Lists.newArrayList(SUCCESS.getStatus(), WARNING.getStatus(), FAILED.getStatus(), ERROR.getStatus(), SKIP.getStatus());
    }
    
    
}
