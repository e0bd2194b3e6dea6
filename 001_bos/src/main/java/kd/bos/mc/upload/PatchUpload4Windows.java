/*
 * Implements the upload operations directly on the file system with Commons IO and the MCFile path
 * wrapper, instead of through remote commands. Paths are joined by plain string concatenation, so
 * directory arguments are expected to end with a separator. Each operation returns an empty string
 * as its result. Release lists are read by copying them from the warehouse into the temp
 * directory, and the gray release list operations are rejected.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.Windows;
import kd.bos.mc.utils.ZipUtils;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class PatchUpload4Windows extends PatchUpload {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(PatchUpload4Windows.class);

    public PatchUpload4Windows(UploadInfo uploadInfo) {
        super(uploadInfo);
    }

    @Override
    public String unzip(String fileName, String filePath, String dstPath) throws IOException {
        // filePath is concatenated with fileName without a separator, so it must end with one; for
        // example "D:\patch\" plus "a.zip" gives "D:\patch\a.zip".
        ZipUtils.unzip(new File(filePath + fileName), dstPath, false);
        return "";
    }

    @Override
    public String copy(String fileName, String srcPath, String dstPath) throws IOException {
        // An empty name copies everything under srcPath into dstPath; otherwise only the single
        // file srcPath+fileName is copied into the dstPath directory.
        if (StringUtils.isEmpty(fileName)) {
            FileUtils.copyDirectory(new File(srcPath), new File(dstPath));
        } else {
            FileUtils.copyFileToDirectory(new File(srcPath + fileName), new File(dstPath));
        }
        return "";
    }

    @Override
    public String mv(String fileName, String srcPath, String dstPath) throws IOException {
        srcPath = srcPath + fileName;
        // createDestDir is true, so a missing dstPath directory is made. An empty fileName moves
        // srcPath itself, which the self-upgrade backup relies on.
        FileUtils.moveToDirectory(new MCFile(srcPath).getFile(), new MCFile(dstPath).getFile(), true);
        return "";
    }

    @Override
    public String upload2Server(File file, String dstPath) throws IOException {
        // Each child of a directory is copied on its own, so the contents land directly in dstPath
        // and not under a folder named after the directory. If listFiles returns null,
        // requireNonNull turns that into a NullPointerException.
        if (file.isDirectory()) {
            for (File subFile : Objects.requireNonNull(file.listFiles())) {
                if (subFile.isFile()) {
                    FileUtils.copyFileToDirectory(subFile, new MCFile(dstPath).getFile());
                }
                if (subFile.isDirectory()) {
                    FileUtils.copyDirectoryToDirectory(subFile, new MCFile(dstPath).getFile());
                }
            }
        } else {
            FileUtils.copyFileToDirectory(file, new MCFile(dstPath).getFile());
        }
        return "";
    }

    @Override
    public void mkdir(String dstPath) throws IOException {
        FileUtils.forceMkdir(new MCFile(dstPath).getFile());
    }

    @Override
    public boolean existsDirectory(String dstPath) {
        // Returns true for any existing path, whether it is a file or a directory.
        return new MCFile(dstPath).getFile().exists();
    }

    @Override
    public void uploadReleaseList(File releaseFile) throws IOException {
        FileUtils.copyFileToDirectory(releaseFile, new File(CommonUtils.getDirPath(uploadInfo().getPatchWarehousePath())));
    }

    @Override
    public void uploadGrayReleaseList(File releaseFile) throws IOException {
        throw new UnsupportedOperationException("unsupported operation in windows.");
    }

    @Override
    public File getReleaseFile(String releaseFileName) throws IOException {
        String releaseFilePath = CommonUtils.getDirPath(uploadInfo().getPatchWarehousePath()) + releaseFileName;
        String tempDirPath = getTempDirPath();
        File releaseFile = new File(releaseFilePath);
        // If the warehouse has no such file, nothing is copied, yet the returned File still points
        // into the temp directory, so callers must check exists(). A copy failure is logged and
        // rethrown as IOException.
        if (releaseFile.exists()) {
            try {
                Windows.copyFile(releaseFilePath, tempDirPath);
            } catch (Exception e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                throw new IOException(e);
            }
        }
        return new File(tempDirPath + releaseFileName);
    }

    @Override
    public File getGrayReleaseFile(String releaseFileName) throws IOException {
        throw new UnsupportedOperationException("unsupported gray operation in windows model.");
    }

    @Override
    public void download(String srcPath, String dstPath) {
        File releaseFile = new File(srcPath);
        if (releaseFile.exists()) {
            try {
                // Unlike getReleaseFile, a missing source is skipped silently and a copy failure
                // is only logged, so the caller sees no error in either case.
                Windows.copyFile(srcPath, dstPath);
            } catch (Exception e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
    }

    /**
     * No connection or stream is held here, so there is nothing to release.
     */
    @Override
    public void close() {
    }
}
