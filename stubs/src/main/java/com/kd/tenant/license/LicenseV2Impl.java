// Stand-in for the licence library's LicenseV2Impl: a ICRM licence (verification refuses, see License).
package com.kd.tenant.license;

public class LicenseV2Impl extends License {

    public LicenseV2Impl(String content) {
        super(content);
    }
}
