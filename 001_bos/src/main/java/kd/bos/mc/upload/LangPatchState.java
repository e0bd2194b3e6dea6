/*
 * Upload state for language patches: it keeps the normal patch flow but sends files to a fixed
 * cosmic-lang folder of the gray or normal warehouse and always uses kdpkgs.xml as the descriptor.
 */
package kd.bos.mc.upload;

import kd.bos.mc.utils.CommonUtils;

/**
 * 多语言补丁的上传状态
 *
 */
public class LangPatchState extends NormalPatchState {

    public LangPatchState(PatchUpload patchUpload, String tempPatchPath, boolean grayPatch) {
        super(patchUpload, tempPatchPath, grayPatch);
    }

    @Override
    public String getDestinationPath() {
        String warehousePath = this.patchUpload.uploadInfo().getPatchWarehousePath();
        // The gray flag set at construction switches the base from the normal warehouse to the
        // gray warehouse.
        if (this.isGrayPatch()) {
            warehousePath = this.patchUpload.uploadInfo().getGrayWarehousePath();
        }
        // The result is the normalized warehouse directory followed by cosmic-lang, regardless of
        // the patch's product or version.
        return CommonUtils.getDirPath(warehousePath) + "cosmic-lang";
    }

    @Override
    public String getReleasePath() {
        return "cosmic-lang";
    }

    @Override
    public String getPatchProfileName() {
        return "kdpkgs.xml";
    }
}
