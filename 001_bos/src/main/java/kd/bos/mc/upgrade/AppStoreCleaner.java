/*
 * Moves app-store files listed as removable into a per-update backup directory instead of deleting
 * them. The constructor picks one strategy by upload target: an nginx server first, then a Windows
 * store, otherwise a Linux machine over SSH. clean() delegates to that strategy. The backup
 * directory is the store path's ../upgrade-bak/<updateId>-r, where updateId comes from the logger
 * helper.
 */
package kd.bos.mc.upgrade;

import java.util.List;

import kd.bos.log.LoggerBuilder;
import kd.bos.log.UpgradeLoggerHelper;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.mode.RemoveItem;
import kd.bos.mc.upload.PatchUpload;
import kd.bos.mc.upload.UploadInfo;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.JschFactory;
import kd.bos.mc.utils.JschUtils;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.mc.utils.Windows;

import org.slf4j.Logger;

public class AppStoreCleaner {

    private static final Logger logger = LoggerBuilder.gotLogger(AppStoreCleaner.class);

    private UpgradeLoggerHelper loggerHelper;

    private JarCleaner cleaner;

    private List<RemoveItem> removeItems;

    public AppStoreCleaner(UploadInfo uploadInfo, List<RemoveItem> removeItems, UpgradeLoggerHelper loggerHelper) {
        this.loggerHelper = loggerHelper;
        this.removeItems = removeItems;
        // Must come after the two assignments above, because createCleaner passes this.removeItems
        // and this.loggerHelper to the strategy constructors.
        this.cleaner = createCleaner(uploadInfo);
    }

    /**
     * Nginx is checked before Windows, so an nginx target always uses NginxImpl whatever its OS
     * flag says.
     */
    private JarCleaner createCleaner(UploadInfo uploadInfo) {
        if (uploadInfo.isNginxServer()) {
            return new NginxImpl(uploadInfo, removeItems, loggerHelper);
        }
        if (uploadInfo.isWindows()) {
            return new WindowsImpl(uploadInfo, removeItems, loggerHelper);
        }
        return new LinuxImpl(uploadInfo, removeItems, loggerHelper);
    }


    public void clean() {
        // A null or empty list only logs and returns, so the strategy's clean is never called.
        if (removeItems == null || removeItems.isEmpty()) {
            loggerHelper.info("无需清理应用仓库文件.");
            return;
        }
        loggerHelper.info("开始执行应用仓库文件清理.");
        cleaner.clean();
        loggerHelper.info("执行应用仓库文件清理结束.");
    }

    /**
     * 将参数包在单引号中，避免被shell解释.
     */
    private static String shellQuote(String value) {
        // For example, a'b becomes 'a'\''b', so paths containing spaces or quotes reach the shell
        // as one literal argument.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * 升级包jar抽象清理.
     */
    private abstract class JarCleaner {

        protected UploadInfo uploadInfo;

        protected List<RemoveItem> removeItems;

        protected UpgradeLoggerHelper loggerHelper;

        /**
         * Taken from the logger helper so backup directories are named after the current update.
         */
        protected long updateId;

        JarCleaner(UploadInfo uploadInfo, List<RemoveItem> removeItems, UpgradeLoggerHelper loggerHelper) {
            this.uploadInfo = uploadInfo;
            this.removeItems = removeItems;
            this.loggerHelper = loggerHelper;
            this.updateId = loggerHelper.getUpdateId();
        }

        abstract void clean();
    }


    private class LinuxImpl extends JarCleaner {

        private static final String FMT_SHELL = "mkdir -p %s && (if [ -f %s ]; then mv -f %s %s; fi;)";

        private JschUtils client;
        private String backupPath;
        private String appStorePath;

        LinuxImpl(UploadInfo uploadInfo, List<RemoveItem> removeItems, UpgradeLoggerHelper loggerHelper) {

            super(uploadInfo, removeItems, loggerHelper);
            this.appStorePath = uploadInfo.getAppstorePath();
            this.initialize();
        }

        private void initialize() {
            // One SSH client is opened here and used for every item. clean closes it in its
            // finally block.
            client = JschFactory.getJschUtils(uploadInfo.getAppStoreMachine());
            backupPath = appStorePath + "/../upgrade-bak/" + updateId + "-r";
        }

        @Override
        void clean() {
            try {

                for (RemoveItem removeItem : removeItems) {
                    String removeFile = appStorePath + "/" + removeItem.getOutputPath() + "/" + removeItem.getName();
                    String quotedBackupPath = shellQuote(backupPath);
                    String quotedRemoveFile = shellQuote(removeFile);
                    // The backup directory is created on each item, and the mv runs only if the
                    // source is a regular file, so missing files are skipped without error.
                    String cmd = String.format(FMT_SHELL, quotedBackupPath, quotedRemoveFile, quotedRemoveFile, quotedBackupPath);
                    logger.info("cmd is " + cmd);
                    SCPUtils.execShell(client, cmd, loggerHelper);
                }
            } catch (Exception e) {
                logger.error("clean appStore error.", e);
                loggerHelper.error("clean app store error," + e.getMessage());
            } finally {
                JschUtils.closeQuietly(client);
            }
        }

    }

    private class NginxImpl extends JarCleaner {

        private PatchUpload patchUpload;
        private String backupPath;

        private String appStorePath;


        NginxImpl(UploadInfo uploadInfo, List<RemoveItem> removeItems, UpgradeLoggerHelper loggerHelper) {
            super(uploadInfo, removeItems, loggerHelper);
            this.patchUpload = PatchUpload.create(uploadInfo);
            this.initialize();
        }

        private void initialize() {
            this.appStorePath = uploadInfo.getAppstorePath();
            backupPath = appStorePath + "/../upgrade-bak/" + updateId + "-r";
            // Runs during construction. A failure closes the upload connection and throws, so
            // AppStoreCleaner itself fails to construct.
            createBackupDir();
        }

        private void createBackupDir() {
            try {
                loggerHelper.info(String.format("create backup directory if not exist %s", backupPath));
                patchUpload.mkdir(backupPath);
            } catch (Exception e) {
                loggerHelper.error("create backup directory error. cause by:" + e.getMessage());
                logger.error("create backup directory error. ", e);
                closeQuietly();
                throw new RuntimeException("create backup directory error.", e);
            }
        }


        @Override
        void clean() {
            try {
                for (RemoveItem removeItem : removeItems) {
                    String removeFile = appStorePath + "/" + removeItem.getOutputPath() + "/" + removeItem.getName();
                    this.loggerHelper.info("backup file:" + removeFile);
                    // Moves each file into the backup directory through the upload client. The
                    // first failure stops the loop and is only logged, and the client is closed
                    // afterwards.
                    patchUpload.mv("", removeFile, backupPath);
                }
            } catch (Exception e) {
                logger.error("clean appStore error.", e);
                loggerHelper.error("clean app store error," + e.getMessage());
            } finally {
                closeQuietly();
            }
        }

        private void closeQuietly() {
            if (patchUpload != null) {
                patchUpload.close();
            }
        }
    }

    private class WindowsImpl extends JarCleaner {

        private String appStorePath;
        private String backupPath;

        WindowsImpl(UploadInfo uploadInfo, List<RemoveItem> removeItems, UpgradeLoggerHelper loggerHelper) {
            super(uploadInfo, removeItems, loggerHelper);
            this.appStorePath = CommonUtils.getDirPath(uploadInfo.getAppstorePath());
            // The backup path is appended directly to the normalised store path, with backslash
            // separators.
            this.backupPath = appStorePath + "..\\upgrade-bak\\" + updateId + "-r";
        }

        @Override
        void clean() {
            try {
                for (RemoveItem item : removeItems) {
                    String sourceFile = appStorePath + CommonUtils.getDirPath(item.getOutputPath()) + item.getName();
                    MCFile mcFile = new MCFile(sourceFile);
                    // Files that do not exist are skipped. No connection is held, so there is
                    // nothing to close after the loop.
                    if (mcFile.getFile().exists()) {
                        loggerHelper.info("正在备份文件" + sourceFile);
                        Windows.moveFile(sourceFile, backupPath);
                    }
                }
            } catch (Exception e) {
                logger.error("clean appStore error.", e);
                loggerHelper.error("clean app store error," + e.getMessage());
            }
        }
    }

}
