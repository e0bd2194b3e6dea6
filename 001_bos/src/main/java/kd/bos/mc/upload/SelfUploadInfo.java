/*
 * Builds upload settings for MC's own self-upgrade from SelfParamsHelper, under the fixed self
 * environment id.
 */
package kd.bos.mc.upload;

import kd.bos.mc.Constants;
import kd.bos.mc.upgrade.self.SelfParamsHelper;
import kd.bos.mc.utils.UploadUtils;

public class SelfUploadInfo extends UploadInfo {

    private SelfParamsHelper utils;

    public SelfUploadInfo(String url) {
		super(Constants.MC_SELF_ENV_ID, url);
        this.utils = SelfParamsHelper.getInstance();
        this.patchWarehousePath = this.utils.getPatchWarehousePath();
        this.patchWarehouseUrl = this.utils.getPatchWarehouseUrl();
        this.isWindows = this.patchWarehousePath.startsWith("file://");

        this.nginxServer = UploadUtils.getMCNginxServer();
        this.serverRootPath = UploadUtils.getMCNGServerRootPath();
        this.isNginxServer = UploadUtils.isDeployMCNginxServer();
        // Runs last because initMachine reads utils and isNginxServer, which are set above.
        initMachine();
    }

	@Override
	public void initMachine() {
		// With the Nginx server deployed, no machines are set. The app store and static resource
		// paths are set either way, and the app store URL is always null.
		if (!isNginxServer) {
			this.patchMachine = this.utils.getPatchWarehouse();
			this.appStoreMachine = this.utils.getAppStore();
			this.rsMachine = this.utils.getStaticMachine();
		}
		this.appstorePath = this.utils.getAppstorePath();
		this.appStoreUrl = null;
		this.rsPath = this.utils.getStaticResourcePath();
	}
}
