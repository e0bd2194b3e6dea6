/*
 * Shared base for patch upload states. It holds the owning PatchUpload, the temp directory path
 * normalized by CommonUtils.getDirPath, and the gray flag. Subclasses supply the release-list file
 * and its upload. It also provides a no-op default validate and a helper that serializes a bean to
 * XML into a release file.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBException;

import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.JaxbUtils;

public abstract class AbstractPatchState<K, R> implements PatchState<K, R> {

    private boolean grayPatch;
    protected File releaseFile;
    protected PatchUpload patchUpload;

    protected String tempPatchPath;

    public AbstractPatchState(PatchUpload patchUpload, String tempPatchPath, boolean grayPatch) {
        this.patchUpload = patchUpload;
        // Stored in normalized directory form, so subclasses can append file names directly.
        this.tempPatchPath = CommonUtils.getDirPath(tempPatchPath);
        this.grayPatch = grayPatch;
    }

    protected abstract File getReleaseFile() throws IOException;

    protected abstract void uploadReleaseList() throws IOException;

    protected boolean isGrayPatch() {
        return this.grayPatch;
    }

    /**
     * Default accepts every patch; states that need checks, such as the exclusive state, override
     * it.
     */
    @Override
    public void validate() throws IOException, JAXBException {
    }

    /**
     * Truncates and overwrites releaseFile with the JAXB XML of obj encoded as UTF-8; the stream
     * is closed by try-with-resources even when writing fails.
     */
    protected void writeReleaseFile(File releaseFile, Object obj, Class<R> clazz) throws IOException, JAXBException {
        try (FileOutputStream fos = new FileOutputStream(releaseFile)) {
            fos.write(JaxbUtils.beanToXml(obj, clazz).getBytes(StandardCharsets.UTF_8));
            fos.flush();
        }
    }
}
