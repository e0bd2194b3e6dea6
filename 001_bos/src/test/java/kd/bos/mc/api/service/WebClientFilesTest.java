/*
 * Checks WebClientFilesService, which fetches client zip files and unpacks them on a cluster's
 * static-resource machine. clusterWithStaticMachine registers the test SSH server as a machine and
 * points the patch warehouse, the app store and static resources at it. It then creates the
 * cluster and tenant and returns the static root. The test writes zips to three sources: the HTTP
 * server by full URL, the HTTP server under the cluster service path, and the attachment store by
 * file-service path. It checks each zip lands under root/isv/<isv>/<destpath>, that listing by key
 * returns what was sent, and that an empty destpath is refused with nothing unpacked.
 */
package kd.bos.mc.api.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.outside.OutsideServers;
import kd.bos.mc.TestHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * 租户的网页客户端文件：取各压缩包（地址、集群服务地址相对路径、文件服务），解压到静态资源机器的路径下
 */
public class WebClientFilesTest {

    /**
     * kv holds alternating String keys and values; an odd length throws
     * ArrayIndexOutOfBoundsException.
     */
    static JSONObject api(String api, Object... kv) throws Exception {
        Map<String, Object> p = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            p.put((String) kv[i], kv[i + 1]);
        }
        return TestHost.api(api, p);
    }

    private static void zip(Path file, String entry, String content) throws Exception {
        Files.createDirectories(file.getParent());
        // Resources close in reverse order, so the ZipOutputStream writes its central directory
        // before the file stream closes.
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }

    /**
     * Builds one file entry of the request; every entry uses server type FS and needupdate true.
     */
    private static Map<String, Object> file(String name, String path, String dest) {
        Map<String, Object> f = new HashMap<>();
        f.put("name", name);
        f.put("fileserverpath", path);
        f.put("servertype", "FS");
        f.put("destpath", dest);
        f.put("needupdate", true);
        return f;
    }

    /** SSH 机器作补丁仓库、应用仓库与静态资源机器的集群及其租户 */
    public static Path clusterWithStaticMachine(String cluster, String tenant) throws Exception {
        TestHost.url();
        Path ssh = OutsideServers.getSsh().getDir();
        String machine = "ssh_" + cluster;
        // The machine is registered through the API, so the SSH login must succeed before later
        // steps can refer to it by name.
        assertEquals(100, api("EditMachineService", "name", machine, "ip", "127.0.0.1",
                "port", TestHost.setting("outside.ssh.port"), "username", TestHost.setting("outside.ssh.user"),
                "password", TestHost.setting("outside.ssh.password")).getIntValue("errorcode"));
        api("EditMCSelfConf", "patchWareHousePath", ssh.resolve("patches").toString(),
                "patchWareHouseUrl", "http://127.0.0.1:18091/patches");
        DynamicObject conf = BusinessDataServiceHelper.loadSingle("mc_selfconf_entity", "id,key,value",
                new QFilter[]{new QFilter("key", "=", "patchwarehousemachine")});
        // The patchwarehousemachine config row stores the machine's id as a string.
        conf.set("value", BusinessDataServiceHelper.loadSingle("mc_machine_entity", "id",
                new QFilter[]{new QFilter("name", "=", machine)}).getString("id"));
        SaveServiceHelper.save(new DynamicObject[]{conf});
        Path root = ssh.resolve("static_" + cluster);
        // App store and static resources both use the same SSH machine; the static root is
        // static_<cluster> under the SSH server's directory.
        assertEquals(100, api("EditCluster", "operation", "new", "clusterNumber", cluster, "clusterName", cluster + "名",
                "zkUrl", "127.0.0.1:2181", "serviceUrl", "http://127.0.0.1:18091/ierp", "description", "test",
                "appstoreMachine", machine, "appstorePath", ssh.resolve(cluster).resolve("appstore").toString(),
                "appstoreUrl", "http://127.0.0.1:18091/" + cluster + "/appstore",
                "staticRSMachine", machine, "staticRSPath", root.toString()).getIntValue("errorcode"));
        api("CreateTenantService", "tenantId", tenant, "enterpriseName", tenant + "租户", "envNum", cluster);
        return root;
    }

    @Test
    void zipsAreUnzippedOnTheStaticMachine() throws Exception {
        Path root = clusterWithStaticMachine("c_web", "t_web");
        Path served = OutsideServers.getHttp().getDir();
        zip(served.resolve("web/client1.zip"), "js/a.js", "var a = 1;");
        zip(served.resolve("ierp/webres/client2.zip"), "b.css", "body {}");
        String fsName = "client3_" + UUID.randomUUID().toString().replace("-", "") + ".zip";
        // The attachment directory is the host.attachment.dir property, or host-attachments under
        // the system temp directory when unset.
        Path attachments = Paths.get(System.getProperty("host.attachment.dir",
                System.getProperty("java.io.tmpdir") + File.separator + "host-attachments"));
        zip(attachments.resolve("webclient").resolve(fsName), "c.html", "<html/>");

        List<Object> files = new ArrayList<>();
        files.add(file("client1.zip", "http://127.0.0.1:18091/web/client1.zip", "web1"));
        // A file-service entry gives a path relative to the attachment store rather than a URL.
        files.add(file(fsName, "webclient/" + fsName, "web3"));
        // dcid, isv and keys travel with the files; keys k1 is used later to list this upload.
        JSONObject rs = api("WebClientFilesService", "tenantid", "t_web", "dcid", "1", "isv", "kingdee", "keys", "k1",
                "files", files);
        assertEquals(100, rs.getIntValue("errorcode"), rs.toJSONString());
        // Each zip unpacks under isv/<isv>/<destpath>, e.g. destpath web1 puts js/a.js at
        // isv/kingdee/web1/js/a.js.
        Path isv = root.resolve("isv").resolve("kingdee");
        assertEquals("var a = 1;", new String(Files.readAllBytes(isv.resolve("web1/js/a.js")), StandardCharsets.UTF_8));
        assertEquals("<html/>", new String(Files.readAllBytes(isv.resolve("web3/c.html")), StandardCharsets.UTF_8));

        files.clear();
        // With relativePath true, "/webres/client2.zip" is appended to the cluster serviceUrl,
        // which ends in /ierp, to reach the zip written under ierp/webres.
        files.add(file("client2.zip", "/webres/client2.zip", "web2"));
        rs = api("WebClientFilesService", "tenantid", "t_web", "dcid", "1", "isv", "kingdee", "keys", "k2",
                "relativePath", true, "files", files);
        assertEquals(100, rs.getIntValue("errorcode"), rs.toJSONString());
        assertTrue(Files.isRegularFile(isv.resolve("web2/b.css")));

        JSONObject listed = api("GetWebClientFilesService", "tenantid", "t_web", "keys", "k1").getJSONObject("data");
        assertEquals("kingdee", listed.getString("isv"));
        // Listing by key k1 returns the two files sent with that key, not the later k2 upload.
        assertEquals(2, listed.getJSONArray("files").size());

        files.clear();
        files.add(file("client1.zip", "http://127.0.0.1:18091/web/client1.zip", ""));
        // An empty destpath is refused before any file is fetched.
        assertEquals("检测到files中destpath为空", api("WebClientFilesService", "tenantid", "t_web", "dcid", "1",
                "isv", "kingdee", "keys", "k3", "files", files).getString("description"));
        // With an empty destpath the zip would have unpacked js straight under the isv folder, so
        // its absence shows nothing ran.
        assertFalse(Files.exists(isv.resolve("js")));
    }
}
