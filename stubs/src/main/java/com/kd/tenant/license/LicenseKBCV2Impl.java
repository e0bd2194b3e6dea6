// Stand-in for the licence library's LicenseKBCV2Impl: a KBC multi-licence (verification refuses, see License).
package com.kd.tenant.license;

public class LicenseKBCV2Impl extends License {

    public LicenseKBCV2Impl(String content) {
        super(content);
    }
}
