/*
 * Holds the decrypted contents of check_sum.json: the expected hash of kdpkgs.xml and three maps
 * from relative file path to expected hash, for jar, dm and webapp. Map keys are rewritten to use
 * the platform file separator, so they can be compared with paths built from the local file
 * system.
 */
package kd.bos.mc.upload;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

public class CheckSum {

    private final JSONObject files;
    private final String checkSum;
    private final Map<String, String> jar;
    private final Map<String, String> dm;
    private final Map<String, String> webapp;

    public CheckSum(JSONObject files) {
        this.files = files;
        this.checkSum = files.getString("check_sum");
        this.jar = parseFiles("jar");
        this.dm = parseFiles("dm");
        this.webapp = parseFiles("webapp");
    }

    public String getCheckSum() {
        return this.checkSum;
    }

    public Map<String, String> getJar() {
        return this.jar;
    }

    public Map<String, String> getDm() {
        return this.dm;
    }

    public Map<String, String> getWebapp() {
        return this.webapp;
    }

    /**
     * A missing or empty section yields the shared immutable empty map; otherwise a new map is
     * built with normalized keys.
     */
    private Map<String, String> parseFiles(String key) {
        Object v = files.get(key);
        if (v == null) {
            return Collections.EMPTY_MAP;
        }
        Map<String, String> map = (Map<String, String>) v;
        // If two keys become equal after normalization, for example "jar/a.jar" and "jar\\a.jar",
        // toMap throws IllegalStateException.
        return map.isEmpty() ? Collections.EMPTY_MAP : map.entrySet().stream().collect(Collectors.toMap(e -> replaceSeparator(e.getKey()), Map.Entry::getValue));
    }

    private String replaceSeparator(String string) {
        // Collapses each run of slashes or backslashes into one separator: "jar//lib\\a.jar"
        // becomes "jar/lib/a.jar" on Linux. quoteReplacement is needed because a Windows backslash
        // would otherwise be read as an escape in the replacement string.
        return string.replaceAll("[\\\\/]+", Matcher.quoteReplacement(File.separator));
    }
}
