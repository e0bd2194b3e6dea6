/*
 * Upload state for emergency patches: it reuses the single separate-application behaviour but
 * places releases under an emergency subdirectory of the normal warehouse and uses the emergency
 * release list.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;

import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.xml.seppkg.KdpkgsV2;

public class EmergencyPatchState extends SingleSepPatchState {

    public EmergencyPatchState(PatchUpload patchUpload, String tempPatchPath, boolean grayPatch) {
        super(patchUpload, tempPatchPath, grayPatch);
    }

    @Override
    protected String getDestinationPath(KdpkgsV2 kdpkgsV2) {
        // Always uses the normal warehouse path, whatever the gray flag is.
        return CommonUtils.getDirPath(this.patchUpload.uploadInfo().getPatchWarehousePath()) + this.getReleasePath(kdpkgsV2);
    }

    @Override
    public String getReleasePath(KdpkgsV2 kdpkgsV2) {
        // Prefixes the inherited path, so "app/1.0" becomes "emergency/app/1.0" with the platform
        // separator.
        return "emergency" + File.separator + super.getReleasePath(kdpkgsV2);
    }

    @Override
    protected File getReleaseFile() throws IOException {
        return this.patchUpload.getEmerReleaseList();
    }
}
