// Stand-in for the DM runner of a Cosmic cluster's deploy service (and of the host's MQDeployService): opens a DM
// (a zip), runs every .sql file inside in name order against one JDBC connection, one transaction per file; answers
// the log lines, and on a failure adds the error line ("sql执行错误，错误信息：...") and throws.
package kd.bos.host.outside;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public final class DmRunner {

    private DmRunner() {
    }

    /**
     * 执行 DM 中的 SQL 文件，日志逐行加入 log；打不开或 SQL 出错时加入错误行并抛出
     */
    public static void run(String name, byte[] dm, Connection conn, List<String> log) throws IOException, SQLException {
        Map<String, String> scripts = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(dm), StandardCharsets.UTF_8)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (!e.isDirectory() && e.getName().toLowerCase().endsWith(".sql")) {
                    scripts.put(e.getName(), IOUtils.toString(zip, StandardCharsets.UTF_8));
                }
            }
        }
        if (scripts.isEmpty()) {
            log.add("deploy script error，错误信息：" + name + " 不是DM包或不含sql文件");
            throw new IOException(name + " 不是DM包或不含sql文件");
        }
        log.add("开始执行DM：" + name + "，sql文件数：" + scripts.size());
        boolean autoCommit = conn.getAutoCommit();
        conn.setAutoCommit(false);
        try {
            for (Map.Entry<String, String> script : scripts.entrySet()) {
                log.add("执行sql文件：" + script.getKey());
                try (Statement st = conn.createStatement()) {
                    for (String sql : script.getValue().split(";\\s*(\\r?\\n|$)")) {
                        if (!sql.trim().isEmpty()) {
                            st.execute(sql);
                        }
                    }
                    conn.commit();
                } catch (SQLException e) {
                    conn.rollback();
                    log.add("sql执行错误，错误信息：" + script.getKey() + "：" + e.getMessage());
                    throw e;
                }
            }
        } finally {
            conn.setAutoCommit(autoCommit);
        }
        log.add("DM执行完成：" + name);
    }
}
