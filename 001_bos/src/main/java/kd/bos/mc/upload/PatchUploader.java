/*
 * Drives the upload of one patch package for an environment. The package is read from the
 * temporary file cache by its url and unpacked into a directory for that environment. It is then
 * parsed into a patch type and a PatchState, checked by the subclass's validate, copied into the
 * patch warehouse, and finally recorded in the release list. The PatchUpload agent built from the
 * environment's UploadInfo does the server-side work, while a PatchUploadHook is called between
 * steps so a form view can show progress. close removes the local temp files and closes the agent.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBException;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.FileUtils;
import kd.bos.mc.utils.PatchUtils;
import kd.bos.mc.utils.ProcessHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.ZipUtils;

import org.slf4j.Logger;

/**
 * 补丁上传
 *
 */
public abstract class PatchUploader implements AutoCloseable {

	public static final PatchUploadHook NOP_UPLOAD_HOOK = new NOPPatchUploadHook();

	private static final Logger logger = LoggerBuilder.getLogger(PatchUploader.class);

	/**
	 * 临时补丁压缩包文件名称
	 */
	private static final String TEMP_PATCH_NAME = "patch-temp.zip";

	/**
	 * 缓存解压临时目录名
	 */
	public final static String PATCH_TEMP_DIR = "patch-temp";

	/**
	 * 暂存发布描述文件的临时目录名
	 */
	public final static String RELEASE_FILE_TEMP_DIR = "release-file-temp";

	protected long envId;

	protected String url;

	protected File tempPatch;

	protected File tempPatchDir;

	/** 服务端代理 */
	protected PatchUpload serverAgent;

	protected UploadInfo uploadInfo;

	protected PatchType patchType;

	/**
	 * 解析结果
	 */
	protected Map<String, String> prodNames;

	/**
	 * 补丁处理状态
	 */
	protected PatchState patchState;

	/**
	 * Passed to createPatchState so gray uploads get a gray-aware state; it is fixed at
	 * construction.
	 */
	private final boolean enableGrayUpgrade;

	public PatchUploader(long envId, String url) {
		this(envId, url, false);
	}

	public PatchUploader(long envId, String url, boolean isEnableGrayUpgrade) {
		this.envId = envId;
		this.url = url;
		this.enableGrayUpgrade = isEnableGrayUpgrade;
		this.initialize();
	}

	/**
	 * Runs from the constructor. For envId 42 the package is saved as "42-patch-temp.zip" and
	 * unpacked into "patch-temp/42", both relative to the working directory, which keeps
	 * environments apart.
	 */
	private void initialize() {
		this.tempPatch = getTempPatch(); // 本地临时缓存文件
		this.uploadInfo = UploadFactory.get(this.envId); // 环境上传信息
		this.serverAgent = PatchUpload.create(this.uploadInfo); // 服务端代理
		this.tempPatchDir = createPatchTempDir(); // 补丁解压目录
	}

	/**
	 * 补丁校验
	 */
	protected abstract void validate();

	/**
	 * The steps must stay in this order. validate and the warehouse upload rely on patchType and
	 * patchState, which only parsePatchContext sets, and resolvePatchName reads the unpacked
	 * directory. Any exception stops the run before afterUpload and the success log; temp files
	 * are removed by close, not here.
	 */
	public void upload(PatchUploadHook patchUploadHook) throws Exception {
		patchUploadHook.beforeUpload();

		// 1.保存文件至临时目录
		this.savePatchAsTempFile();

		// 2.解压
		ZipUtils.unzip(this.tempPatch, this.tempPatchDir.getAbsolutePath(), false);

		patchUploadHook.beforeParsePatchContext();

		// 3.补丁解析
		this.parsePatchContext();

		// 4.补丁校验
		this.validate();

		patchUploadHook.beforeUploadToPatchWarehouse();

		// 5.上传补丁至仓库
		this.uploadToPatchWarehouse();

		// 6.解析补丁名称
		this.prodNames = PatchUtils.resolvePatchName(this.tempPatchDir, this.patchType);

		patchUploadHook.beforeUpdateReleaseList();

		// 7.修改补丁描述文件
		this.updateReleaseProfile();

		// 8.成功后回调
		patchUploadHook.afterUpload();

		// Records an operation log entry that includes the resolved product names.
		Tools.addLog("mc_environment_entity", "上传升级包", String.format("上传升级包成功, 补丁内容%s。", this.prodNames));
	}

	/**
	 * Every failure is logged rather than thrown, so close can still go on to close the agent.
	 * Outside Windows the directory is removed by an external "rm -fr" process, and its failure
	 * message is logged.
	 */
	public void cleanTempFileQuietly() {
		try {
			if (this.tempPatch.exists()) {
				this.tempPatch.delete();
			}

			if (CommonUtils.isWindows()) {
				if (this.tempPatchDir.exists()) {
					this.tempPatchDir.delete();
				}
			} else if (this.tempPatchDir.exists()) {
				ProcessHelper processHelper = new ProcessHelper("rm", "-fr", this.tempPatchDir.getAbsolutePath());
				if (!processHelper.execute()) {
					logger.error(processHelper.getMessage());
				}
			}
		} catch (Exception e) {
			logger.error("clean temp file error.", e);
		}
	}

	public boolean isEnableGrayUpgrade() {
		return this.enableGrayUpgrade;
	}

	/**
	 * 上传至仓库
	 */
	protected void uploadToPatchWarehouse() throws IOException, JAXBException {
		// Throws NullPointerException if parsePatchContext has not run first.
		this.patchState.upload();
	}

	/**
	 * 更新描述文件
	 */
	protected void updateReleaseProfile() throws IOException, JAXBException {
		this.patchState.modifyReleaseList();
	}

	/**
	 * 解析补丁类型
	 */
	protected void parsePatchContext() throws FileNotFoundException {
		this.patchType = PatchUtils.getPatchType(this.tempPatchDir.getAbsolutePath());
		// Must run after unzipping, because the type is read from the unpacked content and the
		// state is bound to that same directory.
		this.patchState = PatchUtils.createPatchState(this.serverAgent, this.patchType, this.tempPatchDir.getAbsolutePath(), this.isEnableGrayUpgrade());
	}

	/**
	 * 清空解压目录
	 */
	private File createPatchTempDir() {
		// Only empties an existing directory and never creates one. A failure becomes a
		// RuntimeException that aborts construction.
		String path = PATCH_TEMP_DIR + File.separator + this.envId;

		File file = new File(path);
		try {
			if (file.exists()) {
				FileUtils.delAllFile(path);
			}
			return file;
		} catch (Exception e) {
			logger.error("create patch temp dir error. path: {}", path, e);
			throw new RuntimeException(e.getMessage());
		}
	}

	/*
	 * 保存上传包
	 */
	protected void savePatchAsTempFile() {
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		// The url is the key of the uploaded file in the temp file cache; its stream is written to
		// the local temp package file.
		FileUtils.saveFileByInputStream(cache.getInputStream(this.url), this.tempPatch);
	}

	public PatchType getPatchType() {
		return this.patchType;
	}

	public Map<String, String> getProdNames() {
		// Returns an empty map instead of null when called before step 6 of upload has run, or
		// after upload failed earlier.
		if (this.prodNames == null) {
			this.prodNames = new HashMap<>(0);
		}
		return this.prodNames;
	}

	/**
	 * 当前目录下的临时补丁文件
	 *
	 */
	private File getTempPatch() {
		return new File(this.envId + "-" + TEMP_PATCH_NAME);
	}

	/**
	 * 关闭代理
	 */
	private void closeClient() {
		if (this.serverAgent != null) {
			try {
				this.serverAgent.close();
			} catch (Exception e) {
				logger.error("close server agent error.", e);
			}
		}
	}

	public interface PatchUploadHook {

		default void beforeUpload() {
		}

		default void beforeParsePatchContext() {
		}

		default void beforeUploadToPatchWarehouse() {
		}

		default void beforeUpdateReleaseList() {
		}

		default void afterUpload() {
		}
	}

	/**
	 * Keeps the empty default for every hook method; NOP_UPLOAD_HOOK is a shared instance for
	 * callers that have no view.
	 */
	public static class NOPPatchUploadHook implements PatchUploadHook {
	}

	public static class DefaultPatchUploadHook implements PatchUploadHook {

		private final IFormView view;

		public DefaultPatchUploadHook(IFormView view) {
			this.view = view;
		}

		public IFormView getView() {
			return view;
		}

		@Override
		public void beforeParsePatchContext() {
			// The numbers are the progress percentages shown: 55 here, then 70 and 90 as the
			// upload advances.
			this.getView().showProgressLoading(new LocaleString("正在解析补丁描述文件 ..."), 55);
		}

		@Override
		public void beforeUploadToPatchWarehouse() {
			this.getView().showProgressLoading(new LocaleString("正在上传至服务端 ..."), 70);
		}

		@Override
		public void beforeUpdateReleaseList() {
			this.getView().showProgressLoading(new LocaleString("修改补丁仓库描述文件 ..."), 90);
		}

		@Override
		public void afterUpload() {
			this.getView().showSuccessNotification("补丁上传成功。");
			// The one-second pause keeps the loading view up while the success notice shows.
			// hideLoading sits in finally so the view is released even if the sleep is
			// interrupted.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ignore) {
				// ignore exception.
			} finally {
				this.getView().hideLoading();
			}
		}
	}

	@Override
	public void close() throws IOException {
		// Temp files are cleaned before the agent is closed, and both steps log their own errors.
		this.cleanTempFileQuietly();
		this.closeClient();
	}
}
