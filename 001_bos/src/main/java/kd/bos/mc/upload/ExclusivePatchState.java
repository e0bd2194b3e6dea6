/*
 * Upload state for exclusive patches: before the inherited third-party upload runs, it verifies
 * the temp directory with ExclusivePatchParser and aborts on any mismatch.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;

public class ExclusivePatchState extends ThirdPatchState {

    public ExclusivePatchState(PatchUpload patchUpload, String tempPatchPath, boolean grayPatch) {
        super(patchUpload, tempPatchPath, grayPatch);
    }

    @Override
    public void validate() throws IOException {
        ExclusivePatchParser exclusivePatchParser = new ExclusivePatchParser(new File(tempPatchPath));
        exclusivePatchParser.check();
    }

    @Override
    public void upload() throws IOException {
        // Validation runs again inside upload, so the upload cannot proceed with a tampered
        // directory even if the caller skipped validate.
        validate();
        super.upload();
    }
}
