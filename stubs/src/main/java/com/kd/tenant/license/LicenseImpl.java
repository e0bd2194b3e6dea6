// Stand-in for the licence library's LicenseImpl: a REG licence (verification refuses, see License).
package com.kd.tenant.license;

public class LicenseImpl extends License {

    public LicenseImpl(String content) {
        super(content);
    }
}
