/*
 * Tests the development-resource sync settings of a cluster whose static files live on a machine
 * set up by `WebClientFilesTest`. It writes a jar into the app store and static files into the web
 * root, then opens the settings form for that cluster's id, enables sync and saves. It triggers a
 * sync, retrying while a running sync is reported. Finally it reads `dev_env/update.json` beside
 * the app store and checks the md5 values and zip entries it records.
 */
package kd.bos.mc.sec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.mc.TestHost;
import kd.bos.mc.api.service.WebClientFilesTest;
import kd.bos.mc.sec.manager.SecResourceConfig;
import kd.bos.mc.service.EnvironmentService;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

/**
 * 集群的开发资源同步设置：启用并保存；同步时经 SSH 计算应用仓库的 md5、压缩静态资源目录并上传 dev_env/update.json
 */
class ResourceSettingsTest {

    @Test
    void syncWritesTheProfileOnTheAppStoreMachine() throws Exception {
        Path root = WebClientFilesTest.clusterWithStaticMachine("c_sec", "t_sec");
        // The app store directory is built beside the static root as "c_sec/appstore"; `dev_env`
        // is later resolved as a sibling of it.
        Path appStore = root.getParent().resolve("c_sec").resolve("appstore");
        Files.createDirectories(appStore.resolve("bos"));
        Files.write(appStore.resolve("bos/bos-core.jar"), "jar".getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(root.resolve("ierp"));
        Files.write(root.resolve("ierp/index.html"), "<html/>".getBytes(StandardCharsets.UTF_8));
        // Besides the "ierp" directory, the root gets a loose file, so the sync has something to
        // put into the separate "other" archive checked at the end.
        Files.write(root.resolve("favicon.ico"), "ico".getBytes(StandardCharsets.UTF_8));
        long env = EnvironmentService.getEnvironmentId("c_sec");

        Map<String, Object> open = new HashMap<>();
        open.put("formId", "mc_resource_settings");
        open.put("customParams", Collections.singletonMap("envId", String.valueOf(env)));
        String page = TestHost.post(TestHost.ADMIN, "/form/open", open).getJSONObject("state").getString("pageId");
        // The checkbox enables sync and "baritemap1" saves it. The `SecResourceConfig` read that
        // follows confirms the flag reached stored configuration, not just the page.
        TestHost.event(page, "type", "setValue", "key", "checkboxfield", "value", true);
        TestHost.event(page, "type", "itemClick", "key", "toolbarap", "item", "baritemap1");
        assertTrue(new SecResourceConfig(env).isEnableSynchronize());

        // 主页启动的扫描守护线程可能正同步该集群：如用户一样稍后再点
        JSONObject state = TestHost.event(page, "type", "itemClick", "key", "toolbarap", "item", "baritemap");
        // Up to 20 retries 500 ms apart, about ten seconds in total, are made only while the last
        // message says a sync is already running; any other outcome ends the loop.
        for (int i = 0; i < 20 && lastMessage(state).contains("请勿重复执行"); i++) {
            Thread.sleep(500L);
            state = TestHost.event(page, "type", "itemClick", "key", "toolbarap", "item", "baritemap");
        }
        // The expected address is the base URL for the cluster number followed by "dev_env/". It
        // must appear both in the success message and in "textfield2".
        String baseUrl = "http://127.0.0.1:18091/c_sec/dev_env/";
        assertTrue(lastMessage(state).contains("同步开发资源成功，开发文件地址为" + baseUrl),
                state.toJSONString());
        assertEquals(baseUrl, state.getJSONObject("values").getString("textfield2"));
        Path devEnv = appStore.resolveSibling("dev_env");
        JSONObject profile = JSONObject.parseObject(new String(Files.readAllBytes(devEnv.resolve("update.json")),
                StandardCharsets.UTF_8));
        // App store entries are keyed by directory, then file name. The jar whose content is "jar"
        // must map to the md5 of those three bytes.
        assertEquals(DigestUtils.md5Hex("jar"), profile.getJSONObject("appstore").getJSONObject("bos").getString("bos-core.jar"));
        JSONObject webFiles = profile.getJSONObject("webapp").getJSONObject("files");
        // The "ierp" directory is zipped to "ierp.zip", and its recorded md5 must match the bytes
        // of the zip written to `dev_env/webapp`. For "webapp-other.zip" only the key is checked.
        assertEquals(DigestUtils.md5Hex(Files.readAllBytes(devEnv.resolve("webapp/ierp.zip"))), webFiles.getString("ierp.zip"));
        assertTrue(webFiles.containsKey("webapp-other.zip"));
        assertEquals("c_sec", profile.getJSONObject("env").getString("number"));
    }

    /**
     * Returns the last message text; an empty message list makes the index -1 and the call fails.
     */
    private static String lastMessage(JSONObject state) {
        JSONArray messages = state.getJSONArray("messages");
        return messages.getJSONObject(messages.size() - 1).getString("message");
    }
}
