// Stand-in for the licence library's ModuleLicenseInfo: one licensed module group of a licence.
package com.kd.tenant.license;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ModuleLicenseInfo {

    private String moduleName;
    private String isvCode;
    private Date beginDate;
    private Date endDate;
    private int licenseNum;
    private List<Map<String, Object>> rentRange = new ArrayList<>();
    private List<Object> subModules = new ArrayList<>();

    public String getModuleName() {
        return moduleName;
    }

    public String getIsvCode() {
        return isvCode;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getLicenseNum() {
        return licenseNum;
    }

    public List<Map<String, Object>> getRentRange() {
        return rentRange;
    }

    public List<Object> getSubModules() {
        return subModules;
    }
}
