// Stand-in for the Cosmic host's TempFileCache: uploaded and exported temporary files, kept in a local folder
// (setting host.tempfile.dir) and addressed by a url "tempfile/download.do?id=...".
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class TempFileCache {

    private static final String URL_PREFIX = "tempfile/download.do?id=";
    private static final Pattern ID = Pattern.compile("[?&]id=([0-9a-f-]+)");
    private static final String EXPIRE_FILE = ".expire";

    TempFileCache() {
    }

    /** 保存临时文件，timeout 秒后失效，返回其 url */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String id = UUID.randomUUID().toString();
        Path dir = root().resolve(id);
        try {
            Files.createDirectories(dir);
            Files.copy(in, dir.resolve(new File(name).getName()), StandardCopyOption.REPLACE_EXISTING);
            long expireAt = System.currentTimeMillis() + timeoutSeconds * 1000L;
            Files.write(dir.resolve(EXPIRE_FILE), String.valueOf(expireAt).getBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return URL_PREFIX + id;
    }

    public InputStream getInputStream(String url) {
        File file = getFile(url);
        if (file == null) {
            throw new IllegalArgumentException("temp file not found or expired: " + url);
        }
        try {
            return Files.newInputStream(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** url 对应的文件，不存在或已失效时为 null */
    public File getFile(String url) {
        Matcher m = url == null ? null : ID.matcher(url);
        if (m == null || !m.find()) {
            return null;
        }
        File dir = root().resolve(m.group(1)).toFile();
        File[] files = dir.listFiles((d, n) -> !EXPIRE_FILE.equals(n));
        if (files == null || files.length == 0) {
            return null;
        }
        try {
            long expireAt = Long.parseLong(new String(Files.readAllBytes(dir.toPath().resolve(EXPIRE_FILE))).trim());
            if (expireAt < System.currentTimeMillis()) {
                FileUtils.deleteQuietly(dir);
                return null;
            }
        } catch (IOException | NumberFormatException e) {
            return null;
        }
        return files[0];
    }

    private static Path root() {
        return Paths.get(System.getProperty("host.tempfile.dir",
                System.getProperty("java.io.tmpdir") + File.separator + "host-tempfiles"));
    }
}
