/*
 * Builds a trial license JSON for light tenants and computes 16-character tenant signatures.
 * getLic4LightDev turns every mc_licensegroup record into a module entry and adds fixed trial
 * fields. The signature methods hash the tenant number, optionally with its creation time, through
 * the tenant license library and keep the first 16 characters.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.LoggerBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class LicenseUtil {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(LicenseUtil.class);

    private static final String TAG_TMP_LICENSE = "MCTEMPORARYLICENSE";
    private static final String PRODUCT_VERSION = "2.0";

    /**
     * 获取轻社区许可证信息
     *
     * @param tenantId     Long类型，轻量租户
     * @param softwareCode
     * @return
     */
    public static JSONObject getLic4LightDev(Object tenantId, String softwareCode) {
        LOGGER.info(String.format("getLic4LightDev:tenantId=%s, softwareCode=%s", tenantId, softwareCode));
        // 制作新证信息
        DynamicObject[] groupCache = BusinessDataServiceHelper.load("mc_licensegroup", "type,name,number", new QFilter[0]);
        // Every license group is included, since the filter array is empty.
        List<Map<String, Object>> groupInfo = new ArrayList<Map<String, Object>>(groupCache.length);
        for (DynamicObject group : groupCache) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("moduleName", group.getString("number"));
            // Type "1" groups get 3 licenses, any other type 1; e.g. number "HR" with type "1"
            // becomes {moduleName: "HR", licenseNum: 3}.
            map.put("licenseNum", "1".equals(group.getString("type")) ? 3 : 1);
            groupInfo.add(map);
        }
        JSONObject dataInfo = new JSONObject();
        dataInfo.put("regUsers", TAG_TMP_LICENSE);
        dataInfo.put("industry", "Standard");
        dataInfo.put("productVersion", PRODUCT_VERSION);
        dataInfo.put("trial", Boolean.TRUE);
        dataInfo.put("productInstanceID", "0000");
        dataInfo.put("userName", "0000");
        dataInfo.put("productID", "0000");
        dataInfo.put("softwareCode", softwareCode);
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Starts as the current time and is replaced by the fixed parsed value; if parsing fails,
        // the current time stays as the expiry.
        Date expireDate = new Date();
        try {
            expireDate = dateFormat.parse("2022-12-31 23:59:59");
        } catch (ParseException e) {
            LOGGER.error("LicenseUtil.getLic4LightDev error", e);
        }
        dataInfo.put("expireDate", expireDate);
        dataInfo.put("createDate", new java.util.Date());
        dataInfo.put("moduleDetails", groupInfo);
        LOGGER.info(dataInfo.toJSONString());

        return dataInfo;
    }

    /**
     * 生成新签名
     *
     * @param tenantNumber
     * @param createTime
     * @param current
     * @return
     */
    public static String generateSignature(String tenantNumber, String createTime, String current) {
        // An empty current always gets the new form; a current equal to the hash of the tenant
        // number alone is kept; anything else is replaced by the hash of number plus creation
        // time.
        if (StringUtils.isEmpty(current)) {
            return generateSignature(tenantNumber, createTime);
        }

        String signature10 = com.kd.tenant.license.LicenseUtil.hash(tenantNumber).substring(0, 16);
        if (signature10.equals(current)) {
            return signature10;
        }

        return generateSignature(tenantNumber, createTime);
    }

    /**
     * 生成新签名
     *
     * @param tenantNumber
     * @param createTime
     * @return
     */
    public static String generateSignature(String tenantNumber, String createTime) {
        if (StringUtils.isEmpty(tenantNumber) || StringUtils.isEmpty(createTime)) {
            return null;
        }
        // Returns null for an empty tenant number or creation time; the hash must be at least 16
        // characters or substring throws.
        return com.kd.tenant.license.LicenseUtil.hash(tenantNumber + createTime).substring(0, 16);
    }

    /**
     * 生成旧签名
     *
     * @param billNo
     * @return
     */
    public static String generateOldSignature(String billNo) {
        if (StringUtils.isEmpty(billNo)) {
            return null;
        }
        // Same hash of the bill number alone as the value the three-argument generateSignature
        // accepts as current.
        return com.kd.tenant.license.LicenseUtil.hash(billNo).substring(0, 16);
    }

}
