/*
 * File helpers for saving a stream to disk, deleting directory trees, copying from a local path or
 * an HTTP URL, listing a directory's entries as full paths and creating a directory. Paths go
 * through MCFile before any disk access. Deletion uses delAllFile to empty a folder recursively
 * and delFolder to remove the folder itself. delFolder logs and swallows failures, while
 * delAllFile throws on the first file it cannot delete.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Objects;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.MCFile;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * @description 文件工具类
 */
public class FileUtils {
    private static final Logger LOGGER = LoggerBuilder.gotLogger(FileUtils.class);

    /**
     * 保存文件
     *
     * @param inputStream 输入流
     * @param tempFile    文件
     */
    public static void saveFileByInputStream(InputStream inputStream, File tempFile) {
        // 读取流
        if ((tempFile == null) || (inputStream == null)) {
            // Null arguments make this a no-op, and the stream is then left open.
            return;
        }
        // Counts reads, not bytes. A short read still counts, so 5120 reads means at most 5120 ×
        // 2048 = 10,485,760 bytes between flushes.
        int total = 5120;// 每写入5120个缓冲区（约10M）刷写一次
        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
            byte[] buffer = new byte[2048];
            int len;
            int count = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                count++;
                fos.write(buffer, 0, len);
                // 刷写到磁盘
                if (count == total) {
                    fos.flush();
                    count = 0;
                }
            }
            // 刷写到磁盘
            fos.flush();
        } catch (IOException e) {
            // Failures are logged and rethrown unchecked, so callers need no throws clause. The
            // output file is closed by try-with-resources.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new UncheckedIOException(e);
        } finally {
            try {
                // The input stream is closed here whenever both arguments are non-null, so the
                // caller gives up ownership of it.
                inputStream.close();
            } catch (IOException e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }

        }
    }

    /**
     * 删除文件夹
     *
     * @param folderPath 文件地址
     */
    public static void delFolder(String folderPath) {
        try {
            // 删除完里面所有内容
            delAllFile(folderPath);
            // Reached only after the contents are gone, since File.delete refuses a non-empty
            // directory. Any exception, including one from delAllFile, is logged and not rethrown.
            File myFilePath = new MCFile(folderPath).getFile();
            // 删除空文件夹
            if (!myFilePath.delete()) {
                LOGGER.error(String.format("文件%s删除失败", folderPath));
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * 删除指定文件夹下所有文件<br>
     * 文件删除失败将抛出异常
     *
     * @param path 文件夹完整绝对路径
     */
    public static void delAllFile(String path) throws Exception {
        File file = new MCFile(path,false).getFile();
        // Missing paths and plain files are left alone without any error.
        if (!file.exists()) {
            return;
        }
        if (!file.isDirectory()) {
            return;
        }
        File[] files = file.listFiles();
        // listFiles returns null on an I/O error, which is treated as nothing to delete.
        if (Objects.isNull(files)) return;
        for (File subFile : files) {
            // Files deleted before a failure stay deleted, and the first failure stops the loop.
            if (subFile.isFile() && !subFile.delete()) {
                throw new Exception(String.format("删除临时文件失败：%s", subFile.getPath()));
            }
            // 删除子文件夹
            if (subFile.isDirectory()) {
                // Subdirectories are emptied recursively and then removed through delFolder, which
                // logs instead of throwing if the removal fails.
                delAllFile(path + "" + File.separator + subFile.getName());
                delFolder(path + "" + File.separator + subFile.getName());
            }
        }
    }

    public static void copy(String src, String des) throws IOException {
        if (StringUtils.isEmpty(src)) {
            throw new FileNotFoundException("源文件路径为空");
        }
        if (StringUtils.isEmpty(des)) {
            throw new FileNotFoundException("目标文件路径为空");
        }
        LOGGER.info(String.format("源路径：%s，目标路径：%s，正在复制......", src, des));
        // Any source starting with "http", including https, is read as a URL; everything else is
        // copied as a local file.
        if (!src.startsWith("http")) {
            org.apache.commons.io.FileUtils.copyFile(new MCFile(src).getFile(), new MCFile(des).getFile());
            return ;
        }
        try (InputStream is = new URL(src).openStream();
             FileOutputStream fos = new FileOutputStream(new MCFile(des).getFile())) {
            // Both the URL stream and the output file are closed by try-with-resources, even when
            // the copy fails.
            IOUtils.copy(is, fos);
        }
    }

    public static String[] listFile(File dir) {
        String absolutPath = dir.getAbsolutePath();
        String[] paths = dir.list();
        // Returns null, not an empty array, when dir is not a directory or cannot be read; an
        // empty directory gives an empty array.
        if (Objects.isNull(paths)) return null;
        String[] files = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            // Entries are joined with "/" rather than the platform separator, e.g. dir /data with
            // entry a.txt gives /data/a.txt.
            files[i] = absolutPath + "/" + paths[i];
        }
        return files;
    }

    public static void createDir(String des) {
        File dir = new MCFile(CommonUtils.getDirPath(des)).getFile();
        // Existing directories are left as they are. A failed mkdirs is only logged, so callers
        // cannot assume the directory exists afterwards.
        if (!dir.exists() && !dir.mkdirs()) {
            LOGGER.error(String.format("Make dir return false, path:%s", dir.getPath()));
        }
    }
}
