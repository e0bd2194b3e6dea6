/*
 * Carries out patch-server operations on a Linux host over one SSH client from JschFactory. Copy,
 * move, directory checks and checksums run as shell commands, and file transfer uses SCP. Release
 * lists are fetched into the temp directory from the normal or gray warehouse path and pushed back
 * to that same directory. A failed list download counts as "no list yet" only when the server
 * confirms the file is absent. close() hands the client to JschUtils.closeQuietly.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.utils.JschFactory;
import kd.bos.mc.utils.JschUtils;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class PatchUpload4Linux extends PatchUpload {

    private final static Logger LOGGER = LoggerBuilder.gotLogger(PatchUpload4Linux.class);
    private JschUtils client;

    public PatchUpload4Linux(UploadInfo uploadInfo) {
        super(uploadInfo);
        // The client is created once per instance and shared by every call until close().
        this.client = JschFactory.getJschUtils(uploadInfo.getPatchMachine());
    }

    @Override
    public String unzip(String fileName, String filePath, String dstPath) {
        // Unzipping is not offered on this server kind; callers get UnsupportedOperationException.
        throw new UnsupportedOperationException("empty impl");
    }

    @Override
    public String copy(String fileName, String srcPath, String dstPath) {
        // Paths are inserted into the command line unquoted, so they must not contain spaces. The
        // method returns an empty string whatever the shell result.
        String shell = String.format("cp -a %s/%s %s", srcPath, fileName, dstPath);
        SCPUtils.execShell(client, shell);
        return "";
    }

    @Override
    public String mv(String fileName, String srcPath, String dstPath) {
        // With an empty file name the command becomes "mv src/ dst", which renames the whole
        // directory. NormalPatchState relies on this for its backups.
        String shell = String.format("mv %s/%s %s", srcPath, fileName, dstPath);
        SCPUtils.execShell(client, shell);
        return "";
    }

    @Override
    public String upload2Server(File file, String dstPath) throws IOException {
        SCPUtils.uploadLocalPath2RemoteDirectory(client, file.getAbsolutePath(), dstPath);
        return "";
    }

    @Override
    public void mkdir(String dstPath) throws IOException {
        SCPUtils.createRemoteDir(client, dstPath);
    }

    @Override
    public void uploadReleaseList(File releaseFile) throws IOException {
        // The list goes straight into the warehouse directory, the same place getReleaseFile reads
        // it from.
        SCPUtils.scpPutFile(client, releaseFile.getAbsolutePath(), uploadInfo().getPatchWarehousePath());
    }

    @Override
    public void uploadGrayReleaseList(File releaseFile) throws IOException {
        SCPUtils.scpPutFile(client, releaseFile.getAbsolutePath(), uploadInfo().getGrayWarehousePath());
    }

    @Override
    public File getReleaseFile(String releaseFileName) throws IOException {
        String tempDirPath = getTempDirPath();
        // This is plain concatenation, so the warehouse path must end with a separator, e.g.
        // "/data/patch/" plus "releaselist.xml".
        String remoteFilePath = uploadInfo().getPatchWarehousePath() + releaseFileName;
        try {
            SCPUtils.scpGetFile(client, tempDirPath, remoteFilePath);
        } catch (IOException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            // 仅当服务端确认清单不存在时按新清单处理，其余失败抛出，避免覆盖已有清单
            if (!SCPUtils.isResultOk(SCPUtils.execShell(client, String.format("test ! -e %s", remoteFilePath)))) {
                throw e;
            }
        }
        // The temp directory path is concatenated with the name directly, so it must end with a
        // separator for the file to land inside it.
        return new File(tempDirPath + releaseFileName);
    }

    @Override
    public File getGrayReleaseFile(String releaseFileName) throws IOException {
        String tempDirPath = getTempDirPath();
        String remoteFilePath = uploadInfo().getGrayWarehousePath() + releaseFileName;
        try {
            SCPUtils.scpGetFile(client, tempDirPath, remoteFilePath);
        } catch (IOException e) {
            LOGGER.error("get gray release file failed: {}", ExceptionUtils.getExceptionStackTraceMessage(e));
            if (!SCPUtils.isResultOk(SCPUtils.execShell(client, String.format("test ! -e %s", remoteFilePath)))) {
                throw e;
            }
        }
        return new File(tempDirPath + releaseFileName);
    }

    @Override
    public boolean existsDirectory(String dstPath) {
        // A successful cd is used as the directory test; a missing path or a plain file makes it
        // fail.
        String cmd = String.format("cd %s", dstPath);
        SCPUtils.ShellResult shellResult = SCPUtils.execShell(client, cmd);
        return SCPUtils.isResultOk(shellResult);
    }

    @Override
    public void download(String srcPath, String dstPath) {
        try {
            // The local destination comes first and the remote source second; failures are only
            // logged.
            SCPUtils.scpGetFile(client, dstPath, srcPath);
        } catch (IOException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    @Override
    public String md5sum(String filePaths) {
        String cmd = String.format("md5sum  %s", filePaths);
        SCPUtils.ShellResult result = SCPUtils.execShell(client, cmd);
        // Success needs both an OK result and non-empty output. Otherwise the input, output and
        // error are logged and a KDException is thrown.
        if (SCPUtils.isResultOk(result) && !StringUtils.isEmpty(result.getStd_out())) {
            return result.getStd_out();
        } else {
            LOGGER.error(String.format("in: %s %n out: %s %n error: %s", result.getStd_in(), result.getStd_out(), result.getStd_err()));
            throw new KDException(new ErrorCode(String.valueOf(701), "exec md5sum error."), new Object[0]);
        }
    }

    @Override
    public void close() {
        JschUtils.closeQuietly(client);
    }
}
