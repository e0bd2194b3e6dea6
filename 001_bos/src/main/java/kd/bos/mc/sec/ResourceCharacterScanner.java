/*
 * Collects the file hashes and configuration that describe an environment's development resources
 * and feeds them into a ProfileWriter. The constructor builds the sync parameters, a
 * LinuxSecClient (whose constructor can reject the server layout) and the writer, then stores the
 * app-store and webapp relative paths. The scan methods hash the app-store directories, zip and
 * hash the static resources, and read the third-party library settings. uploadProfile sends the
 * resulting profile to the sec base path, and close releases the client and deletes the local
 * profile.
 */
package kd.bos.mc.sec;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.sec.impl.LinuxSecClient;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;

import org.slf4j.Logger;

/**
 * 扫描开发资源特征
 */
public class ResourceCharacterScanner {

	private static final Logger logger = LoggerBuilder.getLogger(ResourceCharacterScanner.class);
	private final long envId;
	private final AbstractSecClient serverOperation;
	private final SecSyncParams secSyncParams;
	private final ProfileWriter writer;

	public ResourceCharacterScanner(long envId) {
		this.envId = envId;
		this.secSyncParams = new SecSyncParams(envId);
		this.serverOperation = new LinuxSecClient(secSyncParams);
		this.writer = new ProfileWriter(serverOperation);
		this.init();
	}

	/**
	 * 设置环境信息
	 */
	public void setEnv() {
		Map<String, String> envName = EnvironmentService.getName(envId);
		Map<String, String> tenants = TenantService.listTenantName(envId);
		String zookeeperAddress = EnvironmentService.getZKUrl(envId, true);
		this.writer.setEnv(envName, tenants, zookeeperAddress);
	}

	/**
	 * 上传描述文件到sec服务器
	 */
	public void uploadProfile() {
		try {
			writer.uploadProfile(this.secSyncParams.getSecBasePath());
		} catch (IOException e) {
			logger.error("upload profile error.", e);
			// Wrapped in an unchecked exception because this method declares no checked
			// exceptions.
			throw new UncheckedIOException("upload profile error.", e);
		}
	}

	/**
	 * 扫描静态资源
	 */
	public void scanStaticResource() {
		List<String> resource = serverOperation.listFiles(secSyncParams.getStaticResourcePath());
		List<String> dirs = serverOperation.grepDirectories(resource);
		List<String> files = serverOperation.grepFiles(resource);
		String secWebAppPath = secSyncParams.getSecWebAppPath();
		// The target folder is created if missing, before any archive is written into it.
		if (!serverOperation.existsDirectory(secWebAppPath)) {
			serverOperation.makeDirectory(secWebAppPath);
		}
		for (String dir : dirs) {
			// One archive per top-level directory, named by plain concatenation: directories js
			// and css give js.zip and css.zip under the webapp path.
			serverOperation.zip(secWebAppPath + dir + ".zip", secSyncParams.getStaticResourcePath(), new String[]{dir}, null);
 		}
		// webapp-other.zip 表示其他跟目录文件以及excludes
		serverOperation.zip(secWebAppPath + "webapp-other.zip", secSyncParams.getStaticResourcePath(), files.toArray(new String[0]), dirs.toArray(new String[0]));
		// Hashes the contents of the sec webapp folder, which holds the archives written above.
		Map<String, String> hash = serverOperation.hashFiles(secWebAppPath);
		writer.setWebApp(hash);
	}

	/**
	 * 扫描应用仓库
	 */
	public void scanAppStore() {
		for (AppStoreDir value : AppStoreDir.values()) {
			Map<String, String> hash = scanAppStore(value.getDir());
			writer.setAppStoreFile(hash, value);
		}
	}

	/**
	 * 扫描环境变量配置
	 */
	public void scanSetAppEnvFile() {
		File setAppEnv = serverOperation.getSetAppEnv();
		Map<String, String> libsConfigs = serverOperation.grepLibsConfigs(setAppEnv);
		writer.setAppEnv(libsConfigs);
	}

	/**
	 * Errors are logged, not thrown; if closing the client fails, removeProfile is skipped.
	 */
	public void close() {
		try {
			serverOperation.close();
			writer.removeProfile();
		} catch (Exception e) {
			logger.error("close server operation error.", e);
		}
	}

	public String getSecBaseUrl() {
		return secSyncParams.getSecBaseUrl();
	}

	private void init() {
		writer.setAppStoreRelativePath(secSyncParams.getAppStoreRelativePath());
		writer.setWebAppRelativePath(secSyncParams.getWebappRelativePath());
	}

	private Map<String, String> scanAppStore(String dir) {
		// An empty directory yields an empty map instead of calling hashFiles.
		return serverOperation.isEmptyDirectory(secSyncParams.getAppStorePath() + dir) ? new HashMap<>() : serverOperation.hashFiles(secSyncParams.getAppStorePath() + dir);
	}
}
