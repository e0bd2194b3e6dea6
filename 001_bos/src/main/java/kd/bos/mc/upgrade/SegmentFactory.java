/*
 * Builds the environment-specific parts of an upgrade run from a MainUpgradeContext: the app store
 * updater, the call-and-wait restart service and a prompt restart service for a given step. The
 * environment is taken once, when the factory is constructed, so the context must already hold it
 * by then.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mc.mode.Environment;
import kd.bos.mc.upgrade.appstore.AppStoreUpdate;
import kd.bos.mc.upgrade.appstore.LinuxAppStoreUpdate;
import kd.bos.mc.upgrade.appstore.OpenRestyAppStoreUpdate;
import kd.bos.mc.upgrade.appstore.WindowsAppstoreUpdate;
import kd.bos.mc.upgrade.restart.CallAndWaitRestartService;
import kd.bos.mc.upgrade.restart.KDCloudRestartService;
import kd.bos.mc.upgrade.restart.MonitorRestartService;
import kd.bos.mc.upgrade.restart.PromptRestartService;
import kd.bos.mc.upload.UploadFactory;
import kd.bos.mc.upload.UploadInfo;
import kd.bos.mc.utils.Tools;

public class SegmentFactory {

    private final Environment environment;
    private final MainUpgradeContext ctx;

    public SegmentFactory(MainUpgradeContext context) {
        ctx = context;
        // Read once here; a later change to the context's environment is not seen by this factory.
        environment = context.environment();
    }

    public AppStoreUpdate appStoreUpdate() {
        // Upload settings are looked up by environment id.
        final UploadInfo uploadInfo = UploadFactory.get(environment.getId());
        AppStoreUpdate appStoreUpdate;
        final String path = environment.getAppstore_machine_path();
        // Order matters: a Windows local app store path picks the Windows updater even when the
        // upload target is an nginx server; otherwise an nginx server picks the OpenResty updater,
        // and everything else gets the Linux updater.
        if (Tools.isWindowsLoaclPath(path)) {
            appStoreUpdate = new WindowsAppstoreUpdate(uploadInfo);
        } else if (uploadInfo.isNginxServer()) {
            appStoreUpdate = new OpenRestyAppStoreUpdate(uploadInfo);
        } else {
            appStoreUpdate = new LinuxAppStoreUpdate(uploadInfo);
        }
        return appStoreUpdate;
    }

    public CallAndWaitRestartService callAndWaitRestartService(boolean userMonitor) {
        // true selects the monitor-based restart and false the KDCloud service; both are returned
        // as CallAndWaitRestartService.
        return userMonitor ? new MonitorRestartService() : new KDCloudRestartService();
    }
    public PromptRestartService promptRestartService(JSONObject step) {
        return  new PromptRestartService(step);
    }

}
