/*
 * Checks that a web API call is written to the MC log file: it finds the file behind the root
 * logger's mcLogAppender, notes its size, calls GetMcInfoService again and searches only the bytes
 * added after that size for the call's log line.
 */
package kd.bos.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import com.alibaba.fastjson.JSONObject;
import ch.qos.logback.core.FileAppender;

import kd.bos.mc.TestHost;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 接口调用写入 MC 自身日志 mc.log
 */
class McLogTest {

    @Test
    void apiCallIsLoggedInMcLog() throws Exception {
        // The first call happens before the size is read, so whatever it writes to the log is
        // already counted in the size taken below.
        TestHost.api("GetMcInfoService", new HashMap<>());
        File log = new File(((FileAppender<?>) ((ch.qos.logback.classic.Logger) LoggerFactory
                .getLogger(Logger.ROOT_LOGGER_NAME)).getAppender("mcLogAppender")).getFile());
        assertEquals("mc.log", log.getName());
        int before = Files.readAllBytes(log.toPath()).length;
        JSONObject rs = TestHost.api("GetMcInfoService", new HashMap<>());
        assertEquals("100|true", rs.getIntValue("errorcode") + "|" + rs.getBooleanValue("success"));
        byte[] all = Files.readAllBytes(log.toPath());
        // Decoding from offset before keeps only text written by the second call, so an older
        // entry for the same API cannot make the test pass.
        assertTrue(new String(all, before, all.length - before, StandardCharsets.UTF_8)
                .contains("苍穹调用API(/kapi/app/mc/GetMcInfoService)"));
    }
}
