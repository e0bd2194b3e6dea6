/*
 * Runs the app-store upgrade on Windows, with the same three steps as the OpenResty variant but
 * using backslash paths. copyProfile backs up kdpkgs.xml from the patch warehouse through
 * PatchUpload. The cleaner and updater work on local paths through the Windows helpers, and they
 * act on an existing file only after checking that it exists through MCFile. Backup directories
 * are keyed by the update id from upgradeLogger(), with a "-r" suffix for removed files. The
 * cleaner and updater report errors as false, while copyProfile only logs them.
 */
package kd.bos.mc.upgrade.appstore;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Objects;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.mode.RemoveItem;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upload.PatchUpload;
import kd.bos.mc.upload.UploadInfo;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.Windows;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * appstore Windows 平台更新
 */
public class WindowsAppstoreUpdate extends AbstractAppStoreUpdate {

    private static final Logger logger = LoggerBuilder.getLogger(WindowsAppstoreUpdate.class);

    public WindowsAppstoreUpdate(UploadInfo uploadInfo) {
        super(uploadInfo);
    }

    @Override
    public String name() {
        return "appstore update for Windows";
    }

    @Override
    protected void copyProfile() {
        String path = environment.getAppstore_machine_path();
        String pwPath = uploadInfo.getPatchWarehousePath();
        String xmlPath = "ierpV1.x-latest";
        String fileName = "kdpkgs.xml";
        try (PatchUpload patchUpload = PatchUpload.create(uploadInfo)) {
            // 复制kdpkgs.xml文件到备份目录下.
            String bakDirPath = String.format("%s..\\upgrade-bak\\%s", path, upgradeLogger().getUpdateId());
            JSONObject statusLog = UpdateService.getStatusLog(upgradeLogger().getUpdateId());
            if(statusLog != null && StringUtils.isNotEmpty(statusLog.getString("xmlPath"))) {
                // A non-empty xmlPath recorded in this update's status log replaces the default
                // "ierpV1.x-latest" folder.
                xmlPath = statusLog.getString("xmlPath");
            }
            pwPath = pwPath + xmlPath + "/";
            patchUpload.copy(fileName, pwPath, bakDirPath);
        } catch (Exception e) {
            logger.error("copy profile error.", e);
            upgradeLogger().error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    @Override
    protected AppStoreCleaner appStoreCleaner() {
        return new WindowsAppStoreCleaner();
    }

    @Override
    protected AppStoreUpdater appStoreUpdater() {
        return new WindowsAppStoreUpdater();
    }


    /**
     * 清理appStore 并将现有模块备份
     */
    private class WindowsAppStoreCleaner extends AppStoreCleaner {
        private static final String ID = "WindowsAppStoreCleaner";
        private static final String NAME = "应用仓库清理(windows)";

        private final String appStorePath;

        private final String backupPath;

        WindowsAppStoreCleaner() {
            // backupPath below is built by direct concatenation, so it depends on this value
            // ending in a backslash.
            appStorePath = CommonUtils.getDirPath(uploadInfo.getAppstorePath());
            // The "-r" suffix separates backups of removed files from the updater's backups for
            // the same update id.
            backupPath = appStorePath + "..\\upgrade-bak\\" + upgradeLogger().getUpdateId() + "-r";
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
                for (RemoveItem removeItem : removeItems()) {
                    // Each item path is app-store dir + normalised output dir + file name, e.g.
                    // "D:\appstore\" + "lib\" + "a.jar".
                    String sourceFile = appStorePath + CommonUtils.getDirPath(removeItem.getOutputPath()) + removeItem.getName();
                    MCFile mcFile = new MCFile(sourceFile);
                    // 是否存在，存在的话才做备份
                    if(mcFile.getFile().exists()) {
                        upgradeLogger().info("正在备份文件" + sourceFile);
                        Windows.moveFile(sourceFile, backupPath);
                    }
                }
            } catch (Exception e) {
                logger.error("clean appStore error.", e);
                upgradeLogger().error("clean app store error," + e.getMessage());
                return false;
            }
            return true;
        }
    }

    private class WindowsAppStoreUpdater extends AppStoreUpdater {
        private static final String ID = "WindowsAppStoreUpdater";
        private static final String NAME = "应用仓库更新(windows)";

        @Override
        public String id() {
            return ID;
        }

        @Override
        public String name() {
            return NAME;
        }

        @Override
        public boolean update() {
            String path = environment.getAppstore_machine_path();
            upgradeLogger().info("当前正在Windows环境执行升级");
            // A null or empty update list counts as success with nothing copied.
            if (Objects.isNull(updateItems())
                    || updateItems().isEmpty()) {
                return true;
            }

            path = CommonUtils.getDirPath(path);
            for (Jar jar : updateItems()) {
                String jarName = jar.getName();
                // The copy source is the jar's download path plus its name, used directly as a
                // Windows path.
                String downUrl = jar.getDownUrlPath() + "\\" + jarName;
                String jarOutputPath = path + "\\" + jar.getOutPath();
                String jarOldFullPath = jarOutputPath + "\\" + jarName;
                // The backup directory is recomputed for every jar but is the same each time: one
                // folder per update id.
                String bakDirPath = String.format("%s..\\upgrade-bak\\%s",path, upgradeLogger().getUpdateId());
                try {
                    // 备份旧版本
                    File oldFile = new MCFile(jarOutputPath + "\\" + jarName).getFile();
                    // A jar being installed for the first time has no old file, so the backup is
                    // skipped.
                    if (oldFile.exists()) {
                        upgradeLogger().info("正在备份旧版本文件...");
                        upgradeLogger().info(String.format("源路径：%s，备份目录路径：%s", jarOldFullPath, bakDirPath));
                        Windows.copyFile(jarOldFullPath, bakDirPath);
                    }
                    // 复制最新版本
                    upgradeLogger().info("正在复制补丁文件...");
                    upgradeLogger().info(String.format("仓库路径：%s，目标路径：%s", downUrl, jarOutputPath));
                    // The copy runs after the backup so the old version is saved before being
                    // replaced.
                    Windows.copyFile(downUrl, jarOutputPath);
                } catch (Exception e) {
                    upgradeLogger().error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    logger.error("appStore update error.", e);
                    // Stops at the first failing jar; jars already copied stay updated, with their
                    // old versions in bakDirPath.
                    return false;
                }
            }
            return true;
        }


    }


}
