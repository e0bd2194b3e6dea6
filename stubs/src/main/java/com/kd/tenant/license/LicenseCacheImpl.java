// Stand-in for the licence library's LicenseCacheImpl: a licence as fetched from the licence server. Its data is
// encrypted for the licence server's key, which this host does not have: decryption and verification refuse.
package com.kd.tenant.license;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class LicenseCacheImpl extends License {

    public LicenseCacheImpl(String content) {
        super(content);
    }

    public List<JSONObject> getDecryptedData() throws Exception {
        throw new Exception("许可解密失败：本环境不认可任何许可");
    }
}
