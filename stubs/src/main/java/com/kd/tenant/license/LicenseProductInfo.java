// Stand-in for the licence library's LicenseProductInfo: a product of a KBC=>ICRM licence.
package com.kd.tenant.license;

public class LicenseProductInfo {
}
