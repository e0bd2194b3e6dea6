/*
 * Builds the shared environment for the upgrade tests through management interfaces, direct SQL
 * and files. setUp runs once per JVM. It serves a patch warehouse from a folder under the HTTP
 * server, registers an SSH machine and a PostgreSQL connection, and adds a database key and a
 * data-centre template. cluster creates a cluster, a tenant and enabled data centres whose
 * databases are created on PostgreSQL. wholeAndSepPatches writes two whole patches and one split
 * patch into the warehouse with their release lists. clusterList selects the cluster on its list
 * page for the tests.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.outside.OutsideServers;
import kd.bos.mc.Pages;
import kd.bos.mc.TestHost;

/**
 * 升级测试的环境：补丁仓库（监听目录）、SSH 机器、PostgreSQL 上的数据中心库、集群指向 mservice 替身
 */
public final class Upgrades {

    /**
     * A random six-character suffix keeps the warehouse folder and data-centre numbers of one run
     * apart from those of earlier runs.
     */
    static final String SUFFIX = UUID.randomUUID().toString().substring(0, 6);
    /** 补丁仓库目录（监听目录下） */
    static Path warehouse;
    /**
     * Set only at the end of setUp, so a setUp that throws is tried again in full on the next
     * call.
     */
    private static boolean ready;

    private Upgrades() {
    }

    /** 补丁仓库的 http 地址 */
    static String url() throws IOException {
        return "http://127.0.0.1:" + TestHost.setting("outside.http.port") + "/wh" + SUFFIX + "/";
    }

    static JSONObject api(String api, Object... kv) throws IOException {
        Map<String, Object> p = new HashMap<>();
        // Arguments alternate key, value; an odd count fails on kv[i + 1], and a repeated key
        // keeps its last value.
        for (int i = 0; i < kv.length; i += 2) {
            p.put((String) kv[i], kv[i + 1]);
        }
        return TestHost.api(api, p);
    }

    /** 准备数据的接口须成功 */
    static JSONObject ok(JSONObject rs) {
        // Errorcode 100 counts as success; any other code, including a missing one, read as 0,
        // throws with the whole answer.
        if (rs.getIntValue("errorcode") != 100) {
            throw new AssertionError(rs.toJSONString());
        }
        return rs;
    }

    private static String pg(String key) throws IOException {
        return TestHost.setting("outside.pg." + key);
    }

    static Connection connect(String database) throws Exception {
        // The JDBC URL, user and password come from the outside.pg.* settings of the test host.
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + pg("port") + "/" + database,
                pg("user"), pg("password"));
    }

    /** 仓库、机器、数据库连接、分库标识与模板（一次） */
    static synchronized void setUp() throws Exception {
        // synchronized together with this flag makes concurrent and repeated callers share a
        // single setup.
        if (ready) {
            return;
        }
        // Called for its effect only, before the outside servers are read; its result is dropped.
        TestHost.url();
        warehouse = OutsideServers.getHttp().getDir().resolve("wh" + SUFFIX);
        Files.createDirectories(warehouse);
        ok(api("EditMCSelfConf", "patchWareHouseUrl", url(), "patchWareHousePath", warehouse.toString()));
        ok(api("EditMachineService", "name", "m_up", "ip", "127.0.0.1", "port", TestHost.setting("outside.ssh.port"),
                "username", TestHost.setting("outside.ssh.user"), "password", TestHost.setting("outside.ssh.password")));
        ok(api("CreateDbConnectionService", "name", "pg_up", "type", "postgresql", "ip", "127.0.0.1",
                "port", Integer.parseInt(pg("port")), "username", pg("user"), "password", pg("password"),
                "instancename", "postgres"));
        // 补丁仓库机器（MC自身配置表单所存）
        DB.execute(DBRoute.base, "UPDATE T_MC_SELFCONF SET FVALUE = (SELECT CAST(FID AS VARCHAR) FROM T_MC_MACHINE"
                + " WHERE FNAME = 'm_up') WHERE FKEY = 'patchwarehousemachine'", null);
        // These two answers are not passed to ok, so a failure here does not stop setup.
        api("EditDbKeyService", "key", "sys", "name", "系统库");
        api("EditDbCenterTemplateService", "number", "tpl_up", "operation", "new", "name", "升级模板",
                "dbinfo", Collections.singletonMap("sys", "sys"));
        ready = true;
    }

    /** 设 MC 自身配置的补丁仓库机器（自身配置表单所存，空为未配置），答原值 */
    static String patchWarehouseMachine(String machineId) {
        // Reads the current value first (null when the key has no row) so the caller can restore
        // it.
        String old = DB.query(DBRoute.base, "SELECT FVALUE FROM T_MC_SELFCONF WHERE FKEY = 'patchwarehousemachine'",
                rs -> rs.next() ? rs.getString(1) : null);
        DB.execute(DBRoute.base, "UPDATE T_MC_SELFCONF SET FVALUE = ? WHERE FKEY = 'patchwarehousemachine'",
                new Object[]{machineId});
        return old;
    }

    /** 集群（服务地址为 mservice 替身）、租户及启用的数据中心，各数据中心的库建在 PostgreSQL 上 */
    static long[] cluster(String cluster, String tenant, int dcCount) throws Exception {
        // setUp is called here as well, so a test can start with cluster without setting up first.
        setUp();
        String ssh = OutsideServers.getSsh().getDir().toString();
        Map<String, Object> p = new HashMap<>();
        p.put("operation", "new");
        p.put("clusterNumber", cluster);
        p.put("clusterName", cluster + "名");
        p.put("zkUrl", OutsideServers.getZooKeeperAddress());
        // The service URL points at the /ierp path of the test HTTP server rather than a real
        // service.
        p.put("serviceUrl", "http://127.0.0.1:" + TestHost.setting("outside.http.port") + "/ierp");
        p.put("description", "升级");
        p.put("appstoreMachine", "m_up");
        // 应用仓库在监听目录下，其 http 地址可取到 jar
        p.put("appstorePath", OutsideServers.getHttp().getDir() + "/" + cluster + "/appstore");
        p.put("appstoreUrl", "http://127.0.0.1:" + TestHost.setting("outside.http.port") + "/" + cluster + "/appstore");
        p.put("staticRSMachine", "m_up");
        p.put("staticRSPath", ssh + "/" + cluster + "/static");
        ok(TestHost.api("EditCluster", p));
        // 集群已部署的静态资源目录
        Files.createDirectories(OutsideServers.getSsh().getDir().resolve(cluster + "/static"));
        ok(api("CreateTenantService", "tenantId", tenant, "enterpriseName", tenant + "租户", "envNum", cluster));
        // Template and connection ids fall back to 0 when setUp has not created them.
        long template = DB.query(DBRoute.base, "SELECT FID FROM T_MC_DBCENTERTEMPLATE WHERE FNUMBER = 'tpl_up'",
                rs -> rs.next() ? rs.getLong(1) : 0L);
        long conn = DB.query(DBRoute.base, "SELECT FID FROM T_MC_DBCONNECTION WHERE FNAME = 'pg_up'",
                rs -> rs.next() ? rs.getLong(1) : 0L);
        long[] dcs = new long[dcCount];
        for (int i = 0; i < dcCount; i++) {
            // e.g. tenant t_cho, i = 1 and suffix ab12cd give t_cho_dc1_ab12cd; only the first
            // data centre is made the default.
            String number = tenant + "_dc" + i + "_" + SUFFIX;
            JSONObject rs = api("CreateDataCenterService", "tenantId", tenant, "dataCenterNum", number,
                    "dataCenterName", number + "名", "adminPhone", "13800000000", "templateId", template,
                    "DBConnectionId", conn, "isDefault", i == 0);
            dcs[i] = rs.getJSONObject("data").getLongValue("centerId");
            // Only the first database of the answer is used; its instance name becomes the
            // PostgreSQL database, dropped first so a rerun starts empty.
            String instance = rs.getJSONObject("data").getJSONArray("dataBaseList").getJSONObject(0).getString("dbinstance");
            try (Connection c = connect("postgres"); Statement st = c.createStatement()) {
                st.execute("DROP DATABASE IF EXISTS " + instance);
                st.execute("CREATE DATABASE " + instance);
            }
            // The data centre is marked as synchronised directly in the table, and only then
            // enabled through the interface.
            DB.execute(DBRoute.base, "UPDATE T_MC_DATACENTER SET FHASYNCHRONIZED = '1' WHERE FID = ?", new Object[]{dcs[i]});
            ok(api("EditDbCenterStatus", "dcId", dcs[i], "status", true));
        }
        // Ids come back in creation order, so index 0 is always the default data centre.
        return dcs;
    }

    /**
     * 仓库中的整包补丁（releaselist 的 latest：cosmic_t1 5.0.003，DM 建表 t_up_done；jar：cosmic_t4 5.0.009，
     * 一个 jar，DM 建表 t_jar_done）与分应用补丁
     * （sepReleaseList：cosmic_t2 5.0.006，DM 建表 t_sep_done）
     */
    static synchronized void wholeAndSepPatches() throws Exception {
        // Each call writes every file again, overwriting what earlier tests left.
        setUp();
        Path whole = warehouse.resolve("ierpV1.x-latest");
        // The resource value lists kdpkg ids of the application: "1" means the single DM package,
        // and "1,2" for the jar patch means both packages.
        write(whole.resolve("kdpkgs.xml"), kdpkgs("kingdee", "1.0", "cosmic_t1", "5.0.003", "1",
                kdpkg("1", "dm", "t1-dm.zip", "dm")));
        write(whole.resolve("dm/t1-dm.zip"), zip("sys/001.sql",
                "CREATE TABLE t_up_done (fid INT);\nINSERT INTO t_up_done VALUES (1);\n"));
        Path jar = warehouse.resolve("ierpV1.x-jar");
        write(jar.resolve("kdpkgs.xml"), kdpkgs("kingdee", "1.0", "cosmic_t4", "5.0.009", "1,2",
                kdpkg("1", "jar", "t4-app.jar", "jar") + kdpkg("2", "dm", "t4-dm.zip", "dm")));
        write(jar.resolve("jar/t4-app.jar"), zip("t4/App.class", "jar"));
        write(jar.resolve("dm/t4-dm.zip"), zip("sys/t4.sql", "CREATE TABLE t_jar_done (fid INT);"));
        // The release list gives the two whole patches the names latest and jar and their folder
        // paths, which the pages show as whole_path.
        write(warehouse.resolve("releaselist.xml"), "<releaselist><file name=\"latest\""
                + " path=\"ierpV1.x-latest\" modifyTime=\"2024-01-01120000\"/><file name=\"jar\""
                + " path=\"ierpV1.x-jar\" modifyTime=\"2024-01-03120000\"/></releaselist>");
        // A split patch lives in an isv/product/field/version folder and is listed in
        // sepReleaseList.xml under product and field.
        Path sep = warehouse.resolve("kingdee/cosmic_t2/f1/5.0.006");
        write(sep.resolve("kdpkgs.xml"), kdpkgs("kingdee", "2.0", "cosmic_t2", "5.0.006", "1",
                kdpkg("1", "dm", "t2-dm.zip", "dm")));
        write(sep.resolve("dm/t2-dm.zip"), zip("sys/t2.sql", "CREATE TABLE t_sep_done (fid INT);"));
        write(warehouse.resolve("sepReleaseList.xml"), "<sepReleaseList><product name=\"cosmic_t2\">"
                + "<field name=\"f1\" nameCN=\"领域\"><patch ver=\"5.0.006\" modifyTime=\"2024-01-02120000\"/>"
                + "</field></product></sepReleaseList>");
    }

    /** 打开集群列表，选中集群所在行，返回列表页 */
    static String clusterList(String cluster) throws IOException {
        // Opens the list on every call and selects the row whose number matches; the page id is
        // what later events need.
        JSONObject list = Pages.open(TestHost.ADMIN, new JSONObject(Collections.singletonMap("billFormId",
                "mc_environment_entity")));
        JSONArray rows = Pages.rows(list, "billlistap");
        for (int i = 0; i < rows.size(); i++) {
            if (cluster.equals(rows.getJSONObject(i).getString("number"))) {
                Pages.event(TestHost.ADMIN, list.getString("pageId"), "type", "select", "rows", new int[]{i});
                return list.getString("pageId");
            }
        }
        // Reached only when no listed row has that number.
        throw new AssertionError("集群列表中没有 " + cluster);
    }

    /** 补丁描述 kdpkgs.xml：一个产品（分应用补丁时在领域下）一个应用，rest 为 kdpkg 等元素 */
    static String kdpkgs(String isv, String format, String product, String version, String resource, String rest) {
        // The application takes its name from the product, so product p gives app p_app with the
        // same version.
        String app = "<app name=\"" + product + "_app\" ver=\"" + version + "\" appids=\"" + product + "_app\""
                + " force=\"false\" resource=\"" + resource + "\"/>";
        return "<kdpkgs isv=\"" + isv + "\" ver=\"" + version + "\"><format ver=\"" + format + "\"/>"
                + "<description time=\"2024-01-01\">测试补丁</description><product name=\"" + product + "\" nameCN=\""
                + product + "名\" ver=\"" + version + "\" force=\"false\" displayName=\"V" + version + "\">"
                + ("1.0".equals(format) ? app : "<field name=\"f1\" nameCN=\"领域\">" + app + "</field>")
                + "</product>" + rest + "</kdpkgs>";
    }

    static String kdpkg(String id, String type, String name, String sourcePath) {
        // Each package gets outputPath biz and md5 "x" regardless of its content.
        return "<kdpkg id=\"" + id + "\" type=\"" + type + "\" name=\"" + name + "\" sourcePath=\"" + sourcePath
                + "\" outputPath=\"biz\" md5=\"x\"/>";
    }

    /** 数据中心的库名（PostgreSQL 上的库） */
    static String database(long dc) {
        // Answers the first database instance of the data centre, or null when it has none.
        return DB.query(DBRoute.base, "SELECT FDBINSTANCE FROM T_MC_DATACENTER_DB WHERE FDATACENTERID = ?",
                new Object[]{dc}, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** zip 包：名称、内容（文本或字节）成对 */
    public static byte[] zip(Object... nameContents) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buf)) {
            for (int i = 0; i < nameContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) nameContents[i]));
                Object content = nameContents[i + 1];
                // A byte array is written as is; any other content is cast to String and written
                // as UTF-8, so other types fail with ClassCastException.
                zip.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // Read only after the zip stream is closed, because closing writes the archive's end
        // records.
        return buf.toByteArray();
    }

    static void write(Path file, byte[] content) throws IOException {
        // Parent folders are created first, and an existing file is replaced.
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    static void write(Path file, String content) throws IOException {
        write(file, content.getBytes(StandardCharsets.UTF_8));
    }
}
