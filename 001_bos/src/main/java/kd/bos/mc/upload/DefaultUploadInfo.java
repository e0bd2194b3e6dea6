/*
 * Gathers the server settings that an ordinary cluster upload needs. The constructor reads the
 * normal and gray warehouse paths and URLs and the Nginx settings for the cluster, then
 * initMachine reads the cluster's machine info. It always fills the appstore and static-resource
 * paths plus the appstore URL, and fills the machine handles only when no Nginx server is
 * deployed.
 */
package kd.bos.mc.upload;

import kd.bos.mc.mode.Environment;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.util.StringUtils;

/**
 * 普通集群上传需要的服务器预先设置信息
 *
 */
public class DefaultUploadInfo extends UploadInfo {

    /**
     * Uses an empty URL, for uploads that do not start from a remote address.
     */
    public DefaultUploadInfo(long clusterId) {
        this(StringUtils.getEmpty(), clusterId);
    }

    public DefaultUploadInfo(String url, long clusterId) {
        super(clusterId, url);
        this.url = url;
        this.patchWarehousePath = UploadUtils.getPatchWarehousePath();
        this.patchWarehouseUrl = UploadUtils.getPatchWarehouseUrl();
        this.grayWarehousePath = UploadUtils.getGrayPatchWarehousePath();
        this.grayWarehouseUrl = UploadUtils.getGrayPatchWarehouseUrl();
        this.isWindows = this.patchWarehousePath.startsWith("file://");
        this.nginxServer = UploadUtils.getNginxServer(clusterId);
        this.serverRootPath = UploadUtils.getNGServerRootPath(clusterId);
        this.isNginxServer = UploadUtils.isDeployNginxServer(clusterId);
        // Must run last because initMachine reads isNginxServer, which is set on the line before.
        this.initMachine();
    }

    @Override
    public void initMachine() {
        Environment machines = EnvironmentService.getEnvironmentMachine(getClusterId(), isNginxServer);
        // With an Nginx server deployed, patchMachine, appStoreMachine and rsMachine are left
        // unassigned; only paths and the URL are filled.
        if (!this.isNginxServer) {
            this.patchMachine = UploadUtils.getPatchWarehouseMachine();
            this.appStoreMachine = machines.getAppstore_machine();
            this.rsMachine = machines.getStatic_rs_machine();
        }
        this.appstorePath = CommonUtils.getDirPath(machines.getAppstore_machine_path());
        this.appStoreUrl = machines.getAppstore_machine_url();
        this.rsPath = CommonUtils.getDirPath(machines.getStatic_rs_machine_path());
    }
}
