/*
 * Runs the app-store upgrade for an OpenResty setup. copyProfile backs up kdpkgs.xml from the
 * patch warehouse into a backup directory for this update. The cleaner moves each remove item out
 * of the app store into a "-r" backup directory. The updater backs up each current jar, then
 * copies the new one from the warehouse over it. File work goes through PatchUpload objects made
 * from the shared uploadInfo, and backup paths are keyed by the update id from upgradeLogger().
 * The cleaner and updater report failure as false, while copyProfile only logs it.
 */
package kd.bos.mc.upgrade.appstore;

import com.alibaba.fastjson.JSONObject;

import java.util.Objects;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.RemoveItem;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upload.PatchUpload;
import kd.bos.mc.upload.UploadInfo;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * appstore nginx  平台更新
 */
public class OpenRestyAppStoreUpdate extends AbstractAppStoreUpdate {
    private static final Logger logger = LoggerBuilder.getLogger(OpenRestyAppStoreUpdate.class);

    public OpenRestyAppStoreUpdate(UploadInfo uploadInfo) {
        super(uploadInfo);
    }

    @Override
    public String name() {
        return "appstore update for OpenResty";
    }

    @Override
    protected void copyProfile() {
        String path = environment.getAppstore_machine_path();
        String pwPath = uploadInfo.getPatchWarehousePath();
        // This default warehouse folder is used unless the status log for this update records a
        // non-empty xmlPath.
        String xmlPath = "ierpV1.x-latest";
        String fileName = "kdpkgs.xml";
        // The backup directory sits beside the app-store directory, e.g. path "/data/appstore" and
        // update id 42 give "/data/appstore/../upgrade-bak/42".
        String bakDirPath = path + "/../upgrade-bak/" + upgradeLogger().getUpdateId();
        try(PatchUpload patchUpload = PatchUpload.create(uploadInfo)) {
            JSONObject statusLog = UpdateService.getStatusLog(upgradeLogger().getUpdateId());
            if(statusLog != null && StringUtils.isNotEmpty(statusLog.getString("xmlPath"))) {
                xmlPath = statusLog.getString("xmlPath");
            }
            // No separator is added before xmlPath, so the warehouse path must already end in one:
            // "/pw/" + "ierpV1.x-latest" + "/" gives "/pw/ierpV1.x-latest/".
            pwPath = pwPath + xmlPath + "/";
            patchUpload.copy(fileName, pwPath, bakDirPath);
        } catch (Exception e) {
            logger.error("copy profile error.", e);
            upgradeLogger().error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    @Override
    protected AppStoreCleaner appStoreCleaner() {
        return new OpenRestyAppStoreCleaner();
    }

    @Override
    protected AppStoreUpdater appStoreUpdater() {
        return new OpenRestyAppStoreUpdater();
    }

    /**
     * 如果使用nginx服务器进行升级，处理方式不同
     */
    private class OpenRestyAppStoreCleaner extends AppStoreCleaner {
        private static final String ID = "OpenRestyAppStoreCleaner";
        private static final String NAME = "应用仓库清理(OpenResty)";

        /**
         * Opened once in the constructor and kept for the cleaner's life; it is closed after
         * clean() finishes or when creating the backup directory fails.
         */
        private final PatchUpload patchUpload;

        private final String backupPath;

        private final String appStorePath;

        OpenRestyAppStoreCleaner() {
            patchUpload = PatchUpload.create(uploadInfo);
            appStorePath = uploadInfo.getAppstorePath();
            // The "-r" suffix keeps backups of removed files apart from the updater's jar backups
            // under the same update id.
            backupPath = appStorePath + "/../upgrade-bak/" + upgradeLogger().getUpdateId() + "-r";
            // A mkdir failure closes the connection and rethrows as RuntimeException, so
            // appStoreCleaner() itself throws instead of returning a cleaner.
            createBackupDir();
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
                // The first failing item ends the loop with false; items already moved stay in
                // backupPath.
                for (RemoveItem removeItem : removeItems()) {
                    String removeFile = appStorePath + "/" + removeItem.getOutputPath() + "/" + removeItem.getName();
                    upgradeLogger().info("backup file:" + removeFile);
                    // Files are moved rather than deleted, so each removed item can be taken back
                    // from backupPath.
                    patchUpload.mv("", removeFile, backupPath);
                }
            } catch (Exception e) {
                logger.error("clean appStore error.", e);
                upgradeLogger().error("clean app store error," + e.getMessage());
                return false;
            } finally {
                // Runs on success and failure alike; since patchUpload is final and never
                // reopened, each cleaner instance serves one clean() call.
                closeQuietly();
            }
            return true;
        }

        private void createBackupDir()  {
            try {
                upgradeLogger().info(String.format("create backup directory if not exist %s", backupPath));
                patchUpload.mkdir(backupPath);
            } catch (Exception e) {
                upgradeLogger().error("create backup directory error. cause by:" + e.getMessage());
                logger.error("create backup directory error. ", e);
                closeQuietly();
                throw new RuntimeException("create backup directory error.", e);
            }
        }

        private void closeQuietly() {
            if (patchUpload != null) {
                patchUpload.close();
            }
        }
    }

    private class OpenRestyAppStoreUpdater extends AppStoreUpdater {
        private static final String ID = "OpenRestyAppStoreUpdater";
        private static final String NAME = "应用仓库更新(OpenResty)";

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
            upgradeLogger().info("当前正在使用nginx服务器升级");
            String path = uploadInfo.getAppstorePath();
            upgradeLogger().info(String.format("appstore path: %s", path));

            // A null or empty update list counts as success and touches no files.
            if (Objects.isNull(updateItems())
                    || updateItems().isEmpty()) {
                return true;
            }

            for (Jar jar : updateItems()) {
                String jarName = jar.getName();
                String downUrlPath = jar.getDownUrlPath();
                String outPath = path + jar.getOutPath();
                // "../" is appended with no leading slash, so the app-store path must end in a
                // separator, e.g. "/data/appstore/" gives "/data/appstore/../upgrade-bak/42".
                String bakPath = path + "../upgrade-bak/" + upgradeLogger().getUpdateId();
                // Turns the jar's download URL into a warehouse file path by replacing the
                // warehouse URL prefix with the warehouse directory.
                String jarDir = downUrlPath.replace(uploadInfo.getPatchWarehouseUrl(), uploadInfo.getPatchWarehousePath());
                // A new PatchUpload is opened and closed for every jar.
                try (PatchUpload patchUpload = PatchUpload.create(uploadInfo)) {
                    // create bakPath
                    upgradeLogger().info(String.format("create bakPath if not exist %s", bakPath));
                    patchUpload.mkdir(bakPath);
                    // backup
                    upgradeLogger().info(String.format("copy filename: %s from: %s --> to: %s", jarName, outPath, bakPath));
                    // The backup must come before the update copy; in the other order the new jar
                    // would overwrite the old one before it was saved.
                    patchUpload.copy(jarName, outPath, bakPath);
                    // update
                    upgradeLogger().info(String.format("copy filename: %s from: %s --> to: %s", jarName, jarDir, outPath));
                    patchUpload.copy(jarName, jarDir, outPath);
                } catch (Exception e) {
                    upgradeLogger().error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    logger.error("appStore update error.", e);
                    // Stops at the first failing jar; jars handled earlier stay updated, with
                    // their old copies in bakPath.
                    return false;
                }
            }
            return true;
        }
    }
}
