/*
 * Checks that the MC version servlet answers with the cosmic_mc version recorded for data center
 * 0. The test reads that version from T_MC_DATACENTERVERSIONS and inserts one when it is absent,
 * so the expected value is always known. It then fetches the servlet through the in-process test
 * host and compares the exact body.
 */
package kd.bos.custom.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.TestHost;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

/**
 * MC版本查询动作答出数据中心0的 cosmic_mc 版本
 */
class AppActionTest {

    @Test
    void versionActionAnswersMcVersion() throws Exception {
        String sql = "SELECT FVERSION FROM T_MC_DATACENTERVERSIONS WHERE FDATACENTERID = 0 AND FPRODUCTNUMBER = 'cosmic_mc'";
        // Getting the URL starts the host on first use, before the database query below.
        String url = TestHost.url();
        String version = DB.query(DBRoute.base, sql, null, rs -> rs.next() ? rs.getString(1) : null);
        if (version == null) {
            version = "5.0.001.020";
            DB.execute(DBRoute.base, "INSERT INTO T_MC_DATACENTERVERSIONS (FID, FDATACENTERID, FPRODUCTNUMBER, FVERSION)"
                    + " VALUES (?, 0, 'cosmic_mc', ?)", new Object[]{DB.genLongId("T_MC_DATACENTERVERSIONS"), version});
        }
        try (InputStream in = new URL(url + "/app/queryMcVersionServlet.do").openStream()) {
            // The body must match exactly, including the full-width colon after version.
            assertEquals("version：" + version, IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }
}
