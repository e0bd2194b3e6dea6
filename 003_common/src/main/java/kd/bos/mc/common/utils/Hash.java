/*
 * Computes a lowercase hex SHA-256 digest of a file by streaming its bytes. Read failures are
 * wrapped in an unchecked exception that names the file's absolute path.
 */
package kd.bos.mc.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 文件摘要
 */
public class Hash {

    private Hash() {
    }

    /**
     * 文件内容的 SHA-256 摘要（小写十六进制）
     */
    public static String sha256Hex(File file) {
        // Try-with-resources closes the stream even when reading or digesting fails.
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return DigestUtils.sha256Hex(in);
        } catch (IOException e) {
            throw new UncheckedIOException("计算文件摘要失败：" + file.getAbsolutePath(), e);
        }
    }
}
