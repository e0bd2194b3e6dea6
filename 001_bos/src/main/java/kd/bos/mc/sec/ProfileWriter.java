/*
 * Builds the update.json sync profile as a JSON object in memory and writes it into the client's
 * per-environment temp folder for upload. The setters fill four sections, each created on first
 * use: env, appstore, webapp and app_env. appstore holds a relative path plus one hash map per
 * AppStoreDir, and webapp holds a relative path plus the file hashes. uploadProfile writes the
 * file and then passes it to the client's upload, and removeProfile deletes the local copy.
 */
package kd.bos.mc.sec;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class ProfileWriter {

	private static final String PROFILE_NAME = "update.json";
	public static final String KEY_APPSTORE = "appstore";
	public static final String KEY_WEBAPP = "webapp";
	public static final String KEY_PATH = "path";
	public static final String KEY_FILES = "files";
	public static final String KEY_SET_APP_ENV = "app_env";
	public static final String KEY_ENV = "env";
	public static final Map<String, String> EMPTY_SET_APP = MapUtils.unmodifiableMap(new HashMap<>());
	private final JSONObject content = new JSONObject();
	private final AbstractSecClient operation;

	public ProfileWriter(AbstractSecClient operation) {
		this.operation = operation;
	}

	public void setEnv(Map<String, String> envName, Map<String, String> tenants, String zookeeperAddress) {
		// The env section is created even when no name is given; only the first entry of envName
		// is used, so {"dev":"Dev"} gives number "dev" and name "Dev".
		JSONObject env = (JSONObject) content.computeIfAbsent(KEY_ENV, key -> new JSONObject());
		if (envName == null || envName.isEmpty()) {
			return;
		}
		Map.Entry<String, String> entry = envName.entrySet().iterator().next();
		env.put("number", entry.getKey());
		env.put("name", entry.getValue());
		env.put("zkAddress", zookeeperAddress);
		env.put("tenants", tenants);
	}

	/**
	 * 设置应用仓库内容
	 *
	 * @param hash 当前资源hash
	 * @param dir  资源 {@link AppStoreDir} 目录
	 */
	public void setAppStoreFile(Map<String, String> hash, AppStoreDir dir) {
		JSONObject appStore = (JSONObject) content.computeIfAbsent(KEY_APPSTORE, key -> new JSONObject());
		// Each directory's hashes are stored under its directory name, beside the path key set by
		// setAppStoreRelativePath.
		appStore.put(dir.getDir(), hash);
	}

	/**
	 * 设置webapp内容
	 *
	 * @param hash 当前资源hash
	 */
	public void setWebApp(Map<String, String> hash) {
		JSONObject webApp = (JSONObject) content.computeIfAbsent(KEY_WEBAPP, key -> new JSONObject());
		// Replaces any earlier file hashes, and leaves the path key in the same object untouched.
		webApp.put(KEY_FILES, hash);
	}

	/**
	 * 设置webapp相对路径
	 *
	 * @param relativePath 相对于服务器的路径
	 */
	public void setWebAppRelativePath(String relativePath) {
		JSONObject webApp = (JSONObject) content.computeIfAbsent(KEY_WEBAPP, key -> new JSONObject());
		webApp.put(KEY_PATH, relativePath);
	}

	/**
	 * 设置appstore相对路径
	 *
	 * @param relativePath 相对于服务器的路径
	 */
	public void setAppStoreRelativePath(String relativePath) {
		JSONObject appStore = (JSONObject) content.computeIfAbsent(KEY_APPSTORE, key -> new JSONObject());
		appStore.put(KEY_PATH, relativePath);
	}

	/**
	 * 设置三方库配置
	 *
	 * @param libsConfig 三方库配置
	 */
	public void setAppEnv(Map<String, String> libsConfig) {
		JSONObject appEnv = (JSONObject) content.computeIfAbsent(KEY_SET_APP_ENV, key -> new JSONObject());
		// putAll merges, so keys from repeated calls accumulate and later values win.
		appEnv.putAll(libsConfig);
	}

	/**
	 * 本地写入文件
	 *
	 * @return 文件
	 * @throws IOException IOException
	 */
	public File writeFile() throws IOException {
		File file = getLocalFile();
		try (FileOutputStream fos = new FileOutputStream(file)) {
			// The whole JSON is written as UTF-8 and replaces any earlier content of the file.
			fos.write(content.toJSONString().getBytes(StandardCharsets.UTF_8));
			fos.flush();
		}
		return file;
	}

	/**
	 * 上传描述文件
	 *
	 * @param path 远程目录
	 * @throws IOException IOException
	 */
	public void uploadProfile(String path) throws IOException {
		writeFile();
		// getLocalFile returns the same temp path that writeFile has just filled.
		operation.upload(getLocalFile(), path);
	}

	/**
	 * 移除描述文件
	 */
	public void removeProfile() {
		File tempDir = operation.getTempDir();
		// Same location as getLocalFile, but nothing is created when the file is missing.
		File file = new File(tempDir.getAbsolutePath(), PROFILE_NAME);
		if (file.exists()) {
			file.delete();
		}
	}

	public Operation operation() {
		return operation;
	}

	/**
	 * 创建本地文件
	 *
	 * @return 文件
	 * @throws IOException IOException
	 */
	protected File getLocalFile() throws IOException {
		File tempDir = operation.getTempDir();
		File file = new File(tempDir.getAbsolutePath(), PROFILE_NAME);
		if (!file.exists()) {
			file.createNewFile();
		}
		return file;
	}
}
