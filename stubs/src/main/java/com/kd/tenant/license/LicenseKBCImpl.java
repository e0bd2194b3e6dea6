// Stand-in for the licence library's LicenseKBCImpl: a KBC=>ICRM licence (verification refuses, see License).
package com.kd.tenant.license;

public class LicenseKBCImpl extends License {

    public LicenseKBCImpl(String content) {
        super(content);
    }
}
