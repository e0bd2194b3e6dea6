/*
 * Performs patch-server operations through HTTP endpoints of a helper service at nginxServer.
 * Unzip, copy, mv, mkdir and clear are JSON posts, and file upload is a multipart post. Release
 * lists are downloaded from the warehouse URL and kept only if they start like XML; otherwise the
 * local file is deleted and the File returned, so callers start an empty list. existsDirectory
 * always answers true, and close() does nothing.
 */
package kd.bos.mc.upload;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.utils.HttpsHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.HttpClientUtils;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

public class PatchUpload4Nginx extends PatchUpload implements ServerOperation {

	private static final Logger LOGGER = LoggerBuilder.gotLogger(PatchUpload4Nginx.class);
	private static final String FILE_NAME = "filename";
	private static final String SRC_PATH = "srcpath";
	private static final String DST_PATH = "dstpath";

	/**
	 * Endpoint names such as "copy/" are appended directly, so this base URL must end with "/".
	 */
	protected String nginxServer;
	protected String serverRootPath;

    private static final int STATUS_CODE_SUCCESS = 200;

	public PatchUpload4Nginx(UploadInfo uploadInfo) {
		super(uploadInfo);
		this.nginxServer = uploadInfo.getNginxServer();
		this.serverRootPath = uploadInfo.getServerRootPath();
	}

	@Override
	public String unzip(String fileName, String srcPath, String dstPath) {
		return postJson(nginxServer + "unzip/", fileName, srcPath, dstPath);
	}

	@Override
	public String copy(String fileName, String srcPath, String dstPath) {
		return postJson(nginxServer + "copy/", fileName, srcPath, dstPath);
	}

	@Override
	public String mv(String fileName, String srcPath, String dstPath) {
		return postJson(nginxServer + "mv/", fileName, srcPath, dstPath);
	}

	@Override
	public String upload2Server(File file, String dstPath) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put("path", dstPath);
		// A single file is sent in one multipart post, with the target directory as the "path"
		// query parameter. Any failure is rethrown as IOException.
		if (file.isFile()) {
			try {
				return postFileWithParams(file, nginxServer + "upload/", params);
			} catch (Exception e) {
				throw new IOException(e);
			}
		} else {
			// A directory is walked recursively; an empty or unlistable directory returns ""
			// without posting anything.
			File[] files = file.listFiles();
			if (files == null || files.length == 0) {
				return "";
			}
			for (File subFile : files) {
				if (subFile.isFile()) {
					// Files keep the current target with backslashes turned into slashes, while
					// subdirectories add their own name. For example, uploading dir "p" holding
					// a.jar and lib/b.jar to "/w/latest" posts a.jar to "/w/latest" and b.jar to
					// "/w/latest/lib/".
					upload2Server(subFile, dstPath.replaceAll("\\\\", "/"));
				} else {
					upload2Server(subFile, dstPath + "/" + subFile.getName() + "/");
				}
			}
		}
		return "";
	}

	/**
	 * Errors are logged and turned into an empty string instead of being thrown.
	 */
	private String postJson(String url, String fileName, String srcPath, String dstPath) {
		HashMap<String, String> params = new HashMap<>();
		params.put(FILE_NAME, fileName);
		params.put(SRC_PATH, srcPath);
		params.put(DST_PATH, dstPath);
		try {
			return HttpClientUtils.postjson(url, null, JSON.toJSONString(params));
		} catch (Exception e) {
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
		}
		return "";
	}

	/**
	 * Failures are only logged, so upload() goes on even if the directory was not made.
	 */
	@Override
	public void mkdir(String dstPath) {
		HashMap<String, String> params = new HashMap<>();
		params.put(DST_PATH, dstPath);
		try {
			HttpClientUtils.postjson(nginxServer + "mkdir/", null, JSON.toJSONString(params));
		} catch (Exception e) {
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
		}
	}

	@Override
	public void clearTempDir(String dstPath) {
		HashMap<String, String> params = new HashMap<>();
		params.put(DST_PATH, dstPath);
		try {
			// The log names dstPath + "/temp/", while the request carries only dstPath; the
			// service decides what is cleared.
			LOGGER.info(String.format("clear temp directory: %s", dstPath + "/temp/"));
			HttpClientUtils.postjson(nginxServer + "clear/", null, JSON.toJSONString(params));
		} catch (Exception e) {
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
		}
	}

	@Override
	public void uploadReleaseList(File releaseFile) throws IOException {
		upload2Server(releaseFile, uploadInfo().getPatchWarehousePath());
	}

	@Override
	public void uploadGrayReleaseList(File releaseFile) throws IOException {
		upload2Server(releaseFile, uploadInfo().getGrayWarehousePath());
	}

	@Override
	public File getReleaseFile(String releaseFileName) throws IOException {
		HttpsHelper helper = new HttpsHelper(uploadInfo().getPatchWarehouseUrl() + releaseFileName);
		File releaseFile = helper.download(new File(getTempDirPath() + releaseFileName).getAbsolutePath());
		try (BufferedReader br = new BufferedReader(new FileReader(releaseFile))) {
			// A first line starting with "<?xml" keeps the file. An empty file gives null here,
			// which ends in the IllegalArgumentException below, as does any read error.
			if (br.readLine().startsWith("<?xml")) {
				return releaseFile;
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("补丁仓库地址配置错误", e);
		}
		// Content that is not XML, such as an HTML error page, is deleted. The File returned then
		// no longer exists, which lets callers start a fresh list.
		releaseFile.delete();
		return releaseFile;
	}

	@Override
	public File getGrayReleaseFile(String releaseFileName) throws IOException {
		// Uses the same XML check and fallback as getReleaseFile.
		HttpsHelper helper = new HttpsHelper(uploadInfo().getPatchWarehouseUrl() + releaseFileName);
		File releaseFile = helper.download(new File(getTempDirPath() + releaseFileName).getAbsolutePath());
		try (BufferedReader br = new BufferedReader(new FileReader(releaseFile))) {
			if (br.readLine().startsWith("<?xml")) {
				return releaseFile;
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("补丁仓库地址配置错误", e);
		}
		releaseFile.delete();
		return releaseFile;
	}

	@Override
	public boolean existsDirectory(String dstPath) {
		// Always true, so NormalPatchState always asks the service to move the latest directory
		// aside.
		return true;
	}

	@Override
	public void download(String srcPath, String dstPath) {
		try {
			HttpsHelper helper = new HttpsHelper(srcPath);
			helper.download(new File(dstPath).getAbsolutePath());
		} catch (IOException e) {
			throw new IllegalArgumentException("地址配置错误", e);
		}
	}

	/**
	 * Only status 200 returns the body. Any other status logs the body and throws once the
	 * response is closed.
	 */
	private String postFileWithParams(File file, String url, Map<String, String> params) throws IOException {
		try (CloseableHttpResponse closeableHttpResponse = postFile(file, url, params)) {
			if (closeableHttpResponse.getStatusLine().getStatusCode() == STATUS_CODE_SUCCESS) {
				return EntityUtils.toString(closeableHttpResponse.getEntity());
			}
			LOGGER.error("post file response status code not success. response is{}",
					EntityUtils.toString(closeableHttpResponse.getEntity()));

		}
		throw new IOException("post file response status code not success");
	}

	private CloseableHttpResponse postFile(File file, String url, Map<String, String> params) throws IOException {
		CloseableHttpClient client = HttpClients.createDefault();
		// Parameters go into the query string without URL encoding.
		HttpPost post = new HttpPost(Tools.getPathString(url) + parseParams(params));
		FileBody fileBody = new FileBody(file);
		HttpEntity entity = MultipartEntityBuilder.create().addPart("file", fileBody).build();
		post.setEntity(entity);
		return client.execute(post);
	}

	private String parseParams(Map<String, String> params) {
		if (Objects.isNull(params) || params.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("?");
		for (Map.Entry<String, String> entry : params.entrySet()) {
			sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
		}
		// Drops the trailing "&", e.g. {path=/w/latest} becomes "?path=/w/latest".
		return sb.toString().substring(0, sb.toString().length() - 1);
	}

	@Override
	public void close() {
	}
}
