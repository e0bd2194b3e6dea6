/*
 * Linux app store update: over a JschUtils connection to the configured app store machine it runs
 * shell commands. These move old files into a backup directory beside the app store root and fetch
 * new jars with wget. Removed files go to "upgrade-bak/<updateId>-r", while replaced jars and the
 * copied kdpkgs.xml go to "upgrade-bak/<updateId>". Every path placed in a command passes through
 * shellQuote.
 */
package kd.bos.mc.upgrade.appstore;

import com.alibaba.fastjson.JSONObject;

import java.util.Objects;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.mode.RemoveItem;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upload.PatchUpload;
import kd.bos.mc.upload.UploadInfo;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.JschFactory;
import kd.bos.mc.utils.JschUtils;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class LinuxAppStoreUpdate extends AbstractAppStoreUpdate {
    private static final Logger logger = LoggerBuilder.getLogger(LinuxAppStoreUpdate.class);

    public static final String NAME = "appstore update for linux";

    public LinuxAppStoreUpdate(UploadInfo uploadInfo) {
        super(uploadInfo);
    }

    @Override
    public String name() {
        return NAME;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
     * it literally; for example a'b becomes 'a'\''b', and null becomes 'null'.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * 复制名录文件kdpkgs.xml, 备份目录为 应用仓库目录/../upgrade-bak/${updateId}
     */
    @Override
    protected void copyProfile() {
        //应用仓库地址
        String path = this.environment.getAppstore_machine_path();
        String pwPath = this.uploadInfo.getPatchWarehousePath();
        String xmlPath = "ierpV1.x-latest";
        String fileName = "kdpkgs.xml";
        String bakDirPath = path + "/.." + "/upgrade-bak/" + upgradeLogger().getUpdateId();
        try (PatchUpload patchUpload = PatchUpload.create(this.uploadInfo)) {
            //补丁仓库名录文件所在路径
            JSONObject statusLog = UpdateService.getStatusLog(upgradeLogger().getUpdateId());
            if (statusLog != null && StringUtils.isNotEmpty(statusLog.getString("xmlPath"))) {
                xmlPath = statusLog.getString("xmlPath");
            }
            pwPath = pwPath + xmlPath + "/";
            //复制名录文件
            patchUpload.copy(fileName, pwPath, bakDirPath);
        }catch (Exception e){
            logger.error("copy profile error.", e);
            upgradeLogger().error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }


    @Override
    protected AppStoreCleaner appStoreCleaner() {
        return new LinuxAppStoreCleaner();
    }

    @Override
    protected AppStoreUpdater appStoreUpdater() {
        return new LinuxAppStoreUpdater();
    }

    private class LinuxAppStoreCleaner extends AppStoreCleaner {
        private final String appStorePath;
        private final JschUtils client;
        private final String backupPath;

        /**
         * Creates the backup directory and moves the file only if it exists, so an item already
         * missing on the machine does not fail the command.
         */
        private final static String FMT_SHELL = "mkdir -p %s && (if [ -f %s ]; then mv -f %s %s; fi;)";
        private final static String ID = "LinuxAppStoreCleaner";
        private final static String NAME = "应用仓库清理";

        LinuxAppStoreCleaner() {
            this.appStorePath = uploadInfo.getAppstorePath();
            this.client = JschFactory.getJschUtils(uploadInfo.getAppStoreMachine());
            // The "-r" suffix keeps removed files apart from the jars that the updater backs up
            // under the plain update ID directory.
            this.backupPath = appStorePath + "/.." + "/upgrade-bak/" + upgradeLogger().getUpdateId() + "-r";
        }

        @Override
        public String id() {
            return ID;
        }

        @Override
        public String name() {
            return NAME;
        }

        @Override
        public boolean clean() {
            try {
                // Each remove item maps to root/outputPath/name; execShell's result is not checked
                // here, so only an exception makes clean return false.
                for (RemoveItem removeItem : removeItems()) {
                    String removeFile = appStorePath + "/" + removeItem.getOutputPath() + "/" + removeItem.getName();
                    String cmd = String.format(FMT_SHELL, shellQuote(backupPath), shellQuote(removeFile),
                            shellQuote(removeFile), shellQuote(backupPath));
                    logger.info("cmd is " + cmd);
                    SCPUtils.execShell(client, cmd, upgradeLogger());
                }
            } catch (Exception e) {
                logger.error("clean appStore error.", e);
                upgradeLogger().error("clean app store error," + e.getMessage());
                return false;
            } finally {
                // The connection opened in the constructor is closed whether clean succeeds or
                // fails.
                JschUtils.closeQuietly(client);
            }
            return true;
        }
    }

    /**
     * 应用仓库替换
     */
    private class LinuxAppStoreUpdater extends AppStoreUpdater {
        private final static String ID = "LinuxAppStoreUpdater";
        private final static String NAME = "应用仓库更新";

        @Override
        public String id() {
            return ID;
        }

        @Override
        public String name() {
            return NAME;
        }

        /**
         * 连接环境中配置的应用仓库机器, 备份旧补丁文件并下载新补丁文件
         */
        @Override
        public boolean update() {
            upgradeLogger().info("当前正在Linux环境执行升级");
            Machine appstore_machine = environment.getAppstore_machine();
            String path = environment.getAppstore_machine_path().trim();
            // Missing machine details or a blank app store path fail the step before any
            // connection is opened.
            if (!MachineService.checkMachineInform(appstore_machine) || StringUtils.isBlank(path)) {
                upgradeLogger().error("环境中应用仓库相关信息不足,请完善环境配置信息.");
                return false;
            }
            //无需更新应用仓库补丁文件
            if (Objects.isNull(updateItems()) || updateItems().isEmpty()) {
                return true;
            }

            String patchWarehousePath = SelfConfService.getPatchWarehousePath();
            // The download directory is passed through getUrlPath unless the warehouse path is a
            // Windows local path, in which case it is used as given.
            boolean isWindows = Tools.isWindowsLoaclPath(patchWarehousePath);
            JschUtils client = JschFactory.getJschUtils(appstore_machine);
            try {
                for (Jar jar : updateItems()) {
                    //补丁文件下载链接
                    String jarName = jar.getName();
                    String downUrl = jar.getDownUrlPath() + "/" + jarName;
                    if (!isWindows) {
                        downUrl = CommonUtils.getUrlPath(jar.getDownUrlPath()) + "/" + jarName;
                    }
                    //应用仓库旧补丁详细地址(path/outPath/jarName)
                    String jarOutputPath = path + "/" + jar.getOutPath();
                    String jarOldFullPath = jarOutputPath + "/" + jarName;
                    //应用仓库旧补丁备份地址(path/../upgrade-bak/${updateId})
                    String bakPath = path + "/.." + "/upgrade-bak/" + upgradeLogger().getUpdateId();
                    //应用仓库wget下载补丁逻辑命令
                    String cmd = String.format("mkdir -p %s && (if [ -f %s ]; then mv -f %s %s; fi;)" +
                                    " && wget -nv %s -P %s",
                            shellQuote(bakPath), shellQuote(jarOldFullPath), shellQuote(jarOldFullPath),
                            shellQuote(bakPath), shellQuote(downUrl), shellQuote(jarOutputPath));

                    upgradeLogger().info("正在连接当前环境所在应用仓库机器，并获取补丁文件...");
                    SCPUtils.ShellResult shellResponse = SCPUtils.execShell(client, cmd, upgradeLogger());
                    // The first jar whose command fails or returns no result stops the loop; jars
                    // already replaced stay in place, and the finally block closes the connection.
                    if (shellResponse == null || shellResponse.getExist_status() != 0) {
                        return false;
                    }
                }
            } finally {
                JschUtils.closeQuietly(client);
            }
            return true;
        }
    }
}
