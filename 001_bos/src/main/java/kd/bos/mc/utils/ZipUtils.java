/*
 * Extracts a zip archive into a directory, optionally inside a subfolder named after the archive.
 * Each entry passes through checkEntry's filter chain before anything is written for it. A
 * rejected entry stops extraction with a ValidateException, and the entries before it stay on
 * disk. Directory entries become folders, and file entries are streamed out, with parent folders
 * created as needed.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import kd.bos.mc.mode.MCFile;
import kd.bos.mc.upload.filter.FileSizeFilter;
import kd.bos.mc.upload.filter.NameFilter;
import kd.bos.mc.upload.filter.ValidateException;
import kd.bos.mc.upload.filter.ZipFileFilterChain;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * @description 压缩工具类
 */
public class ZipUtils {

    private ZipUtils() {
        throw new UnsupportedOperationException("utility class");
    }

    /**
     * 解压文件
     * @param file 压缩文件
     * @param unzipFilePath 解压路径
     * @param includeZipFileName true解压到同名文件夹下面, false直接解压到目标路径
     */
    public static void unzip(File file, String unzipFilePath, boolean includeZipFileName) throws IOException {
        if (file == null || StringUtils.isEmpty(unzipFilePath)) {
            throw new IllegalArgumentException("不正确的压缩路径参数");
        }

        if (includeZipFileName) {
            String zipFileName = file.getName();
            // Strips only the last extension: pack.tar.zip gives the folder pack.tar, and a name
            // without a dot is used whole.
            if (StringUtils.isNotEmpty(zipFileName) && zipFileName.lastIndexOf('.') >= 0) {
                zipFileName = zipFileName.substring(0, zipFileName.lastIndexOf('.'));
            }
            //同名文件夹路径
            unzipFilePath = unzipFilePath + File.separator + zipFileName ;
        }
        File unzipFileDir = new MCFile(unzipFilePath).getFile();
        if (!unzipFileDir.exists() || !unzipFileDir.isDirectory()) {
            //若指定目录不存在，系统自动创建。
            unzipFileDir.mkdirs();
        }
        File entryFilePath;
        // try-with-resources closes the archive even when a check or a write throws.
        try (ZipFile zf = new ZipFile(file)) {
            for (Enumeration entries = zf.getEntries(); entries.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                checkEntry(entry);
                // 文件夹
                if (entry.isDirectory()) {
                    File dir = new MCFile(unzipFilePath + "/" + entry.getName(), false).getFile();
                    dir.mkdirs();
                } else {
                    // 文件不存在创建文件夹
                    entryFilePath = new MCFile(unzipFilePath + "/" + entry.getName()).getFile();
                    // An archive may list a file before its directory entry, or without one, so
                    // the parent folder is created here too.
                    if (!entryFilePath.getParentFile().exists()) {
                        entryFilePath.getParentFile().mkdirs();
                    }
                    try (
                        InputStream in = zf.getInputStream(entry);
                        OutputStream out = new FileOutputStream(entryFilePath)) {
                        // FileOutputStream replaces any existing file of the same name, so
                        // re-extracting overwrites earlier output.
                        IOUtils.copy(in, out);
                    }
                }
            }
        }
    }

    private static void checkEntry(ZipEntry entry) {
        // A new chain is built for each entry, with the name filter added before the size filter;
        // a false result from doFilter becomes a ValidateException that aborts the whole unzip.
        ZipFileFilterChain filterChain = new ZipFileFilterChain(entry);
        filterChain.add(new NameFilter());
        filterChain.add(new FileSizeFilter());
        if (!filterChain.doFilter()) {
            throw new ValidateException("压缩文件内容不合法");
        }
    }
}
