/*
 * Builds a JSON record describing one tenant and its license and uploads it to the tenants
 * endpoint through DataOne. sendTenant fills in the tenant fields, then chooses between the
 * official license found by product code and a temporary license looked up by tenant id.
 * setLicenseInfo copies the chosen license's dates and type into the record. Any exception from
 * building or sending is logged and swallowed, so callers never see a failure.
 */
package kd.bos.mc.data;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.LicenseService;
import kd.bos.mc.utils.TmpLicenseUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 给data发送数据的服务类。
 */
public class DataApiService {

    /**
     * In milliseconds; DataOne.send passes this one value as both timeout arguments of its HTTP
     * post.
     */
    static final int DATA_API_TIMEOUT = 3 * 1000;

    private static final Logger LOGGER = LoggerBuilder.gotLogger(DataApiService.class);

    /**
     * 发送租户数据
     */
    public static void sendTenant(Tenant tenant) {
        try {
            JSONObject res = new JSONObject();
            res.put("tenantid", tenant.getBillNo());
            res.put("company", tenant.getName());
            res.put("software_number", tenant.getSignature());
            res.put("tenant_type", TenantType.getValue(tenant.getLicenseSource()));
            // The creation time is sent as epoch milliseconds in a string, as are the license
            // times.
            res.put("ctime", String.valueOf(new Date().getTime()));

            DynamicObject lic;
            String productCode = StringUtils.getEmpty();
            // With a product code and a license whose expdate has passed, the temporary license is
            // used. The temporary license is also used with a product code but no license, or with
            // no product code at all. Only a found license that has no expdate or has not yet
            // expired is sent as official.
            if (StringUtils.isNotEmpty(tenant.getProdnstCode())) {
                productCode = tenant.getProdnstCode();
                lic = LicenseService.getLicenseByProductCode(productCode);
                if (Objects.nonNull(lic)) {
                    Date expDate = lic.getDate("expdate");
                    if (Objects.nonNull(expDate) && new Date().after(expDate)) {
                        setLicenseInfo(res, TmpLicenseUtils.get4DataOne(tenant.getId()), LicenseType.TEMPORARY);
                    } else {
                        setLicenseInfo(res, lic, LicenseType.OFFICIAL);
                    }
                } else {
                    setLicenseInfo(res, TmpLicenseUtils.get4DataOne(tenant.getId()), LicenseType.TEMPORARY);
                }
            } else {
                setLicenseInfo(res, TmpLicenseUtils.get4DataOne(tenant.getId()), LicenseType.TEMPORARY);
            }
            // The product code is Base64-encoded from its bytes in the JVM's default charset, so
            // non-ASCII codes depend on that default.
            res.put("instance_number", Base64.getEncoder().encodeToString(productCode.getBytes(Charset.defaultCharset())));

            // Ensures each of the three license fields is present as a string before the record is
            // serialised.
            if (Objects.isNull(res.get("license_create_time"))) {
                res.put("license_create_time", StringUtils.getEmpty());
            }
            if (Objects.isNull(res.get("license_disable_time"))) {
                res.put("license_disable_time", StringUtils.getEmpty());
            }
            if (Objects.isNull(res.get("license_type"))) {
                res.put("license_type", StringUtils.getEmpty());
            }

            // The record goes to the t_mc_tenants table as the single keyvalue entry of the
            // request.
            DataOne dataOne = new DataOne("t_mc_tenants");
            dataOne.setRequestBody(res.toJSONString());
            dataOne.send(DataConstants.getApi4Tenants());
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Fills the three license fields at most once per record: if license_type is already present,
     * the call does nothing. A null license leaves all three as empty strings. An official license
     * reads activedate and expdate and maps its numeric type through LicenseType.getValue4DataOne.
     * Any other license reads activetime and exptime and sends the given type's own value.
     */
    private static void setLicenseInfo(JSONObject res, DynamicObject lic, LicenseType type) {
        if (Objects.nonNull(res.get("license_type"))) {
            return;
        }
        boolean isStdLicense = type == LicenseType.OFFICIAL;
        String licenseType = StringUtils.getEmpty();
        String licenseCreateTime = StringUtils.getEmpty();
        String licenseDisableTime = StringUtils.getEmpty();
        if (Objects.nonNull(lic)) {
            licenseCreateTime = String.valueOf(lic.getDate(isStdLicense ? "activedate" : "activetime").getTime());
            licenseDisableTime = String.valueOf(lic.getDate(isStdLicense ? "expdate" : "exptime").getTime());
            licenseType = isStdLicense ? LicenseType.getValue4DataOne(lic.getInt("type")) : type.getValue();
        }
        res.put("license_create_time", StringUtils.isEmpty(licenseCreateTime) ? StringUtils.getEmpty() : licenseCreateTime);
        res.put("license_disable_time", StringUtils.isEmpty(licenseDisableTime) ? StringUtils.getEmpty() : licenseDisableTime);
        res.put("license_type", licenseType);
    }

}
