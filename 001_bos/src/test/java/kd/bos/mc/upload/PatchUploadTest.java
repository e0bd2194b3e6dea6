/*
 * Tests patch upload into the patch warehouse, both through the UploadService interface and
 * through the mc_update_choice form. Patches are built in memory as zips and served from the test
 * HTTP server, so the upload can fetch them by URL. sshWarehouse points the warehouse machine
 * settings at an SSH machine and the warehouse at a folder served over HTTP. The upload helper is
 * enabled either by the mc_nginx_server system property or by the cluster's mc.upload.server
 * setting. Every settings row is saved before the tests and written back after them.
 */
package kd.bos.mc.upload;

import static kd.bos.mc.upgrade.Upgrades.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.outside.OutsideServers;
import kd.bos.mc.TestHost;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 补丁上传进补丁仓库（SSH 机器、OpenResty 上传助手），改写补丁清单
 */
public class PatchUploadTest {

    public static final String HTTP = "http://127.0.0.1:18091/";
    /**
     * The upload helper is reached under the openresty path of the same HTTP server, whose files
     * lie in the openresty folder of the listening directory.
     */
    static final String NGINX = HTTP + "openresty/";

    private static Map<String, String> selfConf;

    /** 测试改动 MC 自身配置（补丁仓库等），结束后复原，不影响其他测试 */
    @BeforeAll
    public static void keepSelfConf() throws Exception {
        TestHost.url();
        // Keeps every key and value of the settings table before any test changes them.
        selfConf = DB.query(DBRoute.base, "SELECT FKEY, FVALUE FROM T_MC_SELFCONF", r -> {
            Map<String, String> m = new HashMap<>();
            while (r.next()) {
                m.put(r.getString(1), r.getString(2));
            }
            return m;
        });
    }

    @AfterAll
    public static void restoreSelfConf() {
        // Only existing keys are updated, so keys added during the tests stay in place.
        selfConf.forEach((k, v) -> DB.execute(DBRoute.base, "UPDATE T_MC_SELFCONF SET FVALUE = ? WHERE FKEY = ?",
                new Object[]{v, k}));
    }

    public static JSONObject api(String api, Object... kv) throws Exception {
        Map<String, Object> p = new HashMap<>();
        // Arguments alternate key, value, as in Upgrades.api; an odd count fails on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) {
            p.put((String) kv[i], kv[i + 1]);
        }
        return TestHost.api(api, p);
    }

    /** 平台整包补丁：cosmic_bos 及一个 DM */
    static byte[] normalPatch(String ver) throws Exception {
        // The DM entry holds the text "DM", so reading the stored file back shows the package was
        // copied unchanged.
        return zip("kdpkgs.xml", "<kdpkgs isv=\"kingdee\" ver=\"" + ver + "\"><format ver=\"1.0\"/>"
                        + "<description time=\"2024-01-01\">平台补丁</description>"
                        + "<product name=\"cosmic_bos\" nameCN=\"苍穹平台\" ver=\"" + ver + "\" force=\"false\" displayName=\"V" + ver + "\">"
                        + "<app name=\"bos\" ver=\"" + ver + "\" appids=\"bos\" force=\"false\" resource=\"1\"/></product>"
                        + "<kdpkg id=\"1\" type=\"dm\" name=\"bos-dm.zip\" sourcePath=\"dm\" md5=\"x\"/></kdpkgs>",
                "dm/bos-dm.zip", "DM");
    }

    /** 分应用补丁：产品 prod 领域 fi 的版本 ver */
    static byte[] sepPatch(String prod, String ver) throws Exception {
        // Format 2.0 with a field element makes this a split patch; its stored path is
        // isv/product/field/version.
        return zip("kdpkgs.xml", "<kdpkgs isv=\"kingdee\" ver=\"" + ver + "\"><format ver=\"2.0\"/>"
                        + "<description time=\"2024-01-01\">分应用补丁</description>"
                        + "<product name=\"" + prod + "\" nameCN=\"财务\" ver=\"" + ver + "\" displayName=\"V" + ver + "\">"
                        + "<field name=\"fi\" nameCN=\"财务云\"><app name=\"gl\" ver=\"" + ver + "\" appids=\"gl\"/></field></product>"
                        + "<kdpkg id=\"1\" type=\"dm\" name=\"fi-dm.zip\" sourcePath=\"dm\" md5=\"x\"/></kdpkgs>",
                "dm/fi-dm.zip", "DM");
    }

    /** 补丁放在监听目录下，答其地址 */
    static String serve(String name, byte[] zip) throws Exception {
        // Files go into the src16 folder of the listening directory; a repeated name overwrites
        // the earlier file.
        Path file = OutsideServers.getHttp().getDir().resolve("src16").resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, zip);
        return HTTP + "src16/" + name;
    }

    static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /** MC 的补丁仓库（及应用仓库、静态资源机器）在 SSH 机器上（仓库目录在监听目录下，可经 http 取） */
    public static Path sshWarehouse(String name) throws Exception {
        TestHost.url();
        Path warehouse = OutsideServers.getHttp().getDir().resolve(name);
        api("EditMachineService", "name", "m_up16", "ip", "127.0.0.1", "port", TestHost.setting("outside.ssh.port"),
                "username", TestHost.setting("outside.ssh.user"), "password", TestHost.setting("outside.ssh.password"));
        // One machine serves as patch warehouse, app store and static resource machine at once.
        DB.execute(DBRoute.base, "UPDATE T_MC_SELFCONF SET FVALUE = (SELECT CAST(FID AS VARCHAR) FROM T_MC_MACHINE"
                + " WHERE FNAME = 'm_up16') WHERE FKEY IN ('patchwarehousemachine', 'mcappstoremachine', 'mcstaticresourcemachine')",
                null);
        assertEquals(100, api("EditMCSelfConf", "patchWareHousePath", warehouse.toString(),
                "patchWareHouseUrl", HTTP + name + "/").getIntValue("errorcode"));
        return warehouse;
    }

    @Test
    void apiUploadsIntoMcWarehouse() throws Exception {
        String suffix = UUID.randomUUID().toString().substring(0, 6);
        Path warehouse = sshWarehouse("wh16s" + suffix);
        // A whole platform patch is stored in the fixed folder ierpV1.x-latest, whatever its
        // version.
        JSONObject rs = api("UploadService", "url", serve("n1.zip", normalPatch("5.0.001")));
        assertEquals("ierpV1.x-latest", rs.getString("data"), rs.toJSONString());
        assertTrue(read(warehouse.resolve("ierpV1.x-latest/kdpkgs.xml")).contains("5.0.001"));
        assertEquals("DM", read(warehouse.resolve("ierpV1.x-latest/dm/bos-dm.zip")));
        assertTrue(read(warehouse.resolve("releaselist.xml")).contains("path=\"ierpV1.x-latest\""));

        // 第三方补丁：产品名 crm 是同厂商 crm2 的前缀，补丁清单中两者各占一行
        for (String prod : new String[]{"crm2", "crm"}) {
            rs = api("UploadService", "url", serve(prod + suffix + ".zip", zip("kdpkgs.xml", "<kdpkgs isv=\"demo\" ver=\"1.0\">"
                    + "<format ver=\"1.0\"/><product name=\"" + prod + "\" ver=\"1.0\"/></kdpkgs>")));
            assertEquals("demo/" + prod + "/1.0", rs.getString("data"), rs.toJSONString());
        }
        String list = read(warehouse.resolve("releaselist.xml"));
        assertTrue(list.contains("path=\"demo/crm2/1.0\"") && list.contains("path=\"demo/crm/1.0\""), list);

        // 经上传助手（mc_nginx_server）
        String dir = "wh16n" + suffix;
        // The property switches uploads to the helper; it is cleared in finally so later tests
        // upload directly again.
        System.setProperty("mc_nginx_server", NGINX);
        try {
            // The warehouse path is now relative to the helper's root, and files land in
            // openresty/<dir> under the listening directory.
            api("EditMCSelfConf", "patchWareHousePath", "/" + dir, "patchWareHouseUrl", NGINX + dir + "/");
            rs = api("UploadService", "url", serve("n2.zip", normalPatch("5.0.002")));
            assertEquals("ierpV1.x-latest", rs.getString("data"), rs.toJSONString());
            Path nginxWarehouse = OutsideServers.getHttp().getDir().resolve("openresty").resolve(dir);
            assertTrue(read(nginxWarehouse.resolve("ierpV1.x-latest/kdpkgs.xml")).contains("5.0.002"));
            assertEquals("DM", read(nginxWarehouse.resolve("ierpV1.x-latest/dm/bos-dm.zip")));
            assertTrue(read(nginxWarehouse.resolve("releaselist.xml")).contains("path=\"ierpV1.x-latest\""));

            // Through the interface, split patches are refused with this message instead of being
            // stored.
            assertEquals("上传文件失败：补丁上传失败, 不支持通过接口上传分应用补丁",
                    api("UploadService", "url", serve("s1.zip", sepPatch("fi_gl", "1.0.1"))).getString("description"));
        } finally {
            System.clearProperty("mc_nginx_server");
        }
    }

    /** 表单 mc_update_choice 上传补丁（base64 文件） */
    static JSONObject upload(String pageId, String name, byte[] zip) throws Exception {
        Map<String, Object> file = new HashMap<>();
        file.put("name", name);
        // The form takes the zip as base64 text, one file per upload event.
        file.put("content", Base64.getEncoder().encodeToString(zip));
        return TestHost.event(pageId, "type", "upload", "key", "toolbarap", "files", Collections.singletonList(file));
    }

    @Test
    void formUploadsIntoClusterWarehouseOverHelper() throws Exception {
        String dir = "wh16c" + UUID.randomUUID().toString().substring(0, 6);
        sshWarehouse(dir);
        api("EditMCSelfConf", "patchWareHousePath", "/" + dir, "patchWareHouseUrl", NGINX + dir + "/");
        Path ssh = OutsideServers.getSsh().getDir();
        assertEquals(100, api("EditCluster", "operation", "new", "clusterNumber", "c_up16", "clusterName", "c_up16名",
                "zkUrl", OutsideServers.getZooKeeperAddress(), "serviceUrl", HTTP + "ierp", "description", "test",
                "appstoreMachine", "m_up16", "appstorePath", ssh.resolve("c_up16/appstore").toString(),
                "appstoreUrl", HTTP + "c_up16/appstore", "staticRSMachine", "m_up16",
                "staticRSPath", ssh.resolve("c_up16/static").toString()).getIntValue("errorcode"));
        // The cluster's own mc.upload.server setting enables the helper here, without the system
        // property.
        assertEquals(100, api("EditAdvanceConf", "clusterNumber", "c_up16", "operation", "new",
                "config", Collections.singletonMap("mc.upload.server", NGINX)).getIntValue("errorcode"));
        long envId = DB.query(DBRoute.base, "SELECT FID FROM T_MC_ENVIRONMENT WHERE FNUMBER = 'c_up16'",
                r -> r.next() ? r.getLong(1) : 0L);
        // The choice form is opened for this cluster's environment id, which is 0 if the cluster
        // row was not found.
        String pageId = TestHost.post(TestHost.ADMIN, "/form/open", JSONObject.parseObject("{\"formId\":\"mc_update_choice\"}")
                .fluentPut("customParams", Collections.singletonMap("envId", envId))).getJSONObject("state").getString("pageId");

        upload(pageId, "p1.zip", normalPatch("5.0.001"));
        JSONObject state = upload(pageId, "p2.zip", normalPatch("5.0.002"));
        assertTrue(state.getJSONArray("messages").toJSONString().contains("补丁上传成功"), state.toJSONString());
        JSONObject row = state.getJSONObject("values").getJSONArray("entryentity").getJSONObject(0);
        // After the second upload, row 0 shows the newer version, V5.0.002, as upgradable.
        assertEquals("ierpV1.x-latest|可升级(V5.0.002)", row.getString("path") + "|" + row.getString("status"));
        Path warehouse = OutsideServers.getHttp().getDir().resolve("openresty").resolve(dir);
        assertTrue(read(warehouse.resolve("ierpV1.x-latest/kdpkgs.xml")).contains("5.0.002"));
        // 旧版本目录带时间后缀留存
        try (Stream<Path> list = Files.list(warehouse)) {
            // The earlier folder is kept under ierpV1.x-latest_ with a suffix; get throws if no
            // such folder exists.
            Path old = list.filter(p -> p.getFileName().toString().startsWith("ierpV1.x-latest_")).findFirst().get();
            assertTrue(read(old.resolve("kdpkgs.xml")).contains("5.0.001"));
        }

        state = upload(pageId, "s1.zip", sepPatch("fi_gl", "1.0.1"));
        assertTrue(read(warehouse.resolve("kingdee/fi_gl/fi/1.0.1/kdpkgs.xml")).contains("fi_gl"));
        assertTrue(read(warehouse.resolve("sepReleaseList.xml")).contains("fi_gl"));
        // The split row number joins product, field and version with "#__": fi_gl, fi and 1.0.1
        // give fi_gl#__fi#__1.0.1.
        assertEquals("fi_gl#__fi#__1.0.1", state.getJSONObject("values").getJSONArray("sep_entity").getJSONObject(0)
                .getString("sep_number"), state.toJSONString());
    }
}
