package kd.bos.mc.sec;

import java.io.File;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.mc.upgrade.self.SelfParamsHelper;
import kd.bos.mc.utils.UploadUtils;

public abstract class AbstractSecClient implements Operation, SecValidate {

	private static final String LOCAL_TEMP_DIR = "temp-sec";
	protected final SecSyncParams secSyncParams;

	public AbstractSecClient(SecSyncParams secSyncParams) {
		// Assigned before the checks because both validation methods read it, and they run before
		// any subclass field is set.
		this.secSyncParams = secSyncParams;
		if (!sameSource()) {
			throw new KDException("静态资源机器应用仓库机器不在同一机器上.");
		}
		if (!supportServer()) {
			throw new RuntimeException("暂不支持应用仓库为nginx服务和windows的情况下使用此功能.");
		}
	}

	/**
	 * 从多个文件中过滤目录
	 *
	 * @param resources 文件集合
	 * @return 目录
	 */
	public abstract List<String> grepDirectories(List<String> resources);

	/**
	 * 从多个文件中过滤非目录
	 *
	 * @param resources 文件集合
	 * @return 文件
	 */
	public abstract List<String> grepFiles(List<String> resources);

	/**
	 * 获取三方库配置
	 *
	 * @param setAppEnv 远程服务器中配置文件
	 * @return 配置
	 */
	public abstract Map<String, String> grepLibsConfigs(File setAppEnv);

	/**
	 * 获取环境变量配置文件
	 *
	 * @return 环境变量配置文件
	 */
	public abstract File getSetAppEnv();

	/**
	 * 返回当前临时目录
	 *
	 * @return 临时目录
	 */
	public File getTempDir() {
		// The path is relative to the process working directory, with one folder per environment
		// (for example temp-sec/42). It is created on first use.
		String path = LOCAL_TEMP_DIR + File.separator + secSyncParams.getEnvId();
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	@Override
	public boolean sameSource() {
		return secSyncParams.getAppStore().getIp().equals(secSyncParams.getStaticResource().getIp());
	}

	@Override
	public boolean supportServer() {
		return !UploadUtils.isDeployNginxServer(secSyncParams.getEnvId()) && !SelfParamsHelper.getInstance().getPatchWarehousePath().startsWith("file://");
	}
}
