/*
 * Places separately shipped language packs in their own "sepLang" branch of the patch warehouse,
 * and records them in the sepLang release list.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;

import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.mc.xml.seppkg.Product;

public class SepLangPatchState extends SingleSepPatchState {

	public SepLangPatchState(PatchUpload patchUpload, String tempPatchPath, boolean grayPatch) {
		super(patchUpload, tempPatchPath, grayPatch);
	}

	@Override
	protected String getDestinationPath(KdpkgsV2 kdpkgsV2) {
		return CommonUtils.getDirPath(this.patchUpload.uploadInfo().getPatchWarehousePath()) + getReleasePath(kdpkgsV2);
	}

	@Override
	public String getReleasePath(KdpkgsV2 kdpkgsV2) {
		Product product = kdpkgsV2.getProduct();
		// For ISV "x", product "p", field "f" and version "1.0" this yields "sepLang/x/p/f/1.0",
		// joined with the platform separator.
		return "sepLang" + File.separator + pathSegment(kdpkgsV2.getIsv()) + File.separator + pathSegment(product.getName())
				+ File.separator + pathSegment(product.getField().getName()) + File.separator + pathSegment(product.getVersion());
	}

	private static String pathSegment(String value) {
		// Rejects "..", "/" or "\" as any element. A null value passes unchanged and appears as
		// "null" in the concatenated path.
		if (value != null && ("..".equals(value) || value.indexOf('/') >= 0 || value.indexOf('\\') >= 0)) {
			throw new UploadException("invalid patch path element: " + value);
		}
		return value;
	}

	@Override
	protected File getReleaseFile() throws IOException {
		return this.patchUpload.getSepLangReleaseList();
	}
}
