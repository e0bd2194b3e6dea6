/*
 * Resolves settings for patch upload: the patch warehouse machine, path and URL from
 * self-configuration, and the component server's Nginx address and root path from cluster settings
 * or system properties. It also stamps paths with the time, checks the version tag of a gray patch
 * descriptor, and turns upload exceptions into logged Chinese messages. Missing required warehouse
 * settings raise IllegalArgumentException, and gray-patch check failures raise UploadException.
 * Nginx addresses pass through urlFormat, so each one returned is null or ends with "/".
 */
package kd.bos.mc.utils;

import java.io.File;
import java.util.Objects;

import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.mc.upload.UploadException;
import kd.bos.mc.xml.pkg.Kdpkgs;

import org.apache.commons.lang.StringUtils;

public class UploadUtils {
	private static final String RELEASELIST_XML_FILE_NAME = "releaselist.xml";
	private static final String PACKAGE_FILE_NAME = "kdpkgs.xml";
	// 整站SEP补丁Xml文件名称
	private static final String WHOLE_SEP_PATCH_XML_FILE_NAME = "SepPatchList.xml";
	// 上传根路径参数
	private static final String MC_UPLOAD_ROOT_PATH = "mc.upload.rootpath";
	// 上传根路径默认值
	private static final String MC_UPLOAD_DEFAULT_ROOT_PATH = "/kingdee/mcserver/";
	// 组件服务器Nginx地址参数
	private static final String MC_NGINX_SERVER = "mc_nginx_server";
	// 组件服务器Nginx根路径参数
	private static final String MC_NGINX_ROOT_PATH = "mc_nginx_rootpath";
	// 临时补丁包名称
	private static final String TEMP_PATCH_NAME = "patch-temp.zip";
	// cosmic latest路径
	public static final String COSMIC_LATEST_PATH = "ierpV1.x-latest";
	// cosmic language全球化路径
	public static final String COSMIC_LANG_PATH = "cosmic-lang";
	
	/**
	 * Cluster advanced-config key for the component server address, read per environment by
	 * getNginxServer.
	 */
	public static final String MC_UPLOAD_SERVER = "mc.upload.server";
	public static final String[] SUPPORT_FORMAT_VER = new String[]{"0.5","1.0","1.1","2.0","3.0","3.1","3.2"};

	private UploadUtils() {
	}
	
	public static Machine getPatchWarehouseMachine() {
		String machinePK = SelfConfService.getPatchWarehouseMachineId();
		if(StringUtils.isEmpty(machinePK)) {
			throw new IllegalArgumentException("补丁仓库机器信息未配置。");
		}
		// The configured id must be a decimal long; other text makes Long.parseLong throw
		// NumberFormatException.
		return MachineService.getMachineById(Long.parseLong(machinePK));
	}
	
	public static String getPatchWarehousePath() {
		String patchWareHousePath = SelfConfService.getPatchWarehousePath();
		if(StringUtils.isEmpty(patchWareHousePath)) {
			throw new IllegalArgumentException("补丁仓库路径未配置。");
		}
		return Tools.getPathString(patchWareHousePath);
	}

	public static String getGrayPatchWarehousePath() {
		// Gray patches live in a grayPatch folder under the warehouse path, so this fails the same
		// way when that path is not configured.
		return Tools.getPathString(getPatchWarehousePath() + File.separator + "grayPatch");
	}
	
	public static String getPatchWarehouseUrl() {
		String patchWarehouseUrl = SelfConfService.getPatchWarehouseUrl();
		if(StringUtils.isEmpty(patchWarehouseUrl)) {
			throw new IllegalArgumentException("补丁仓库路径未配置。");
		}
		return patchWarehouseUrl;
	}

	public static String getGrayPatchWarehouseUrl() {
		String patchWarehouseUrl = SelfConfService.getPatchWarehouseUrl();
		if(StringUtils.isEmpty(patchWarehouseUrl)) {
			throw new IllegalArgumentException("补丁仓库路径未配置。");
		}
		// Adds grayPatch after exactly one separator, so "repo/" and "repo" both give
		// "repo/grayPatch" where the separator is "/".
		return patchWarehouseUrl.endsWith(File.separator) ? patchWarehouseUrl + "grayPatch" : patchWarehouseUrl + File.separator + "grayPatch";
	}
	
	/**
	 * 获取组件服务器Nginx部署地址
	 *
	 * @param envId 环境Id
	 * @return NginxServer 地址
	 */
	public static String getNginxServer(Long envId) {
		return urlFormat(EnvironmentService.getClusterAdvanceCfg(envId, MC_UPLOAD_SERVER));
	}

	/**
	 * 是否配置了组件服务器Nginx部署地址
	 *
	 * @param envId 环境id
	 * @return 是否存在NginxServer 地址
	 */
	public static boolean isDeployNginxServer(Long envId) {
		// True only when the environment's setting is non-blank, because urlFormat maps blank to
		// null.
		return StringUtils.isNotEmpty(getNginxServer(envId)) ;
	}

	/**
	 * 获取部署服务器Nginx根路径
	 *
	 * @param envId 环境Id
	 * @return NginxRootPath
	 */
	public static String getNGServerRootPath(Long envId) {
		String rootPath = EnvironmentService.getClusterAdvanceCfg(envId, MC_UPLOAD_ROOT_PATH);
		// Falls back to /kingdee/mcserver/ when the environment has no root path configured.
		return  StringUtils.isNotEmpty(rootPath) ? rootPath : MC_UPLOAD_DEFAULT_ROOT_PATH;
	}
	
	/**
	 * 获取当前中台部署时指定的组件服务器NginxServer地址
	 *
	 * @return NginxServer 地址
	 */
	public static String getMCNginxServer() {
		String server = urlFormat(System.getProperty(MC_NGINX_SERVER));
		// A configured address is tried with HttpsHelper.connect, and an unreachable one throws.
		// So isDeployMCNginxServer throws in that case instead of returning false.
		if (StringUtils.isNotEmpty(server) && !HttpsHelper.connect(server)) {
			throw new IllegalArgumentException(String.format("%s: %s 无法链接, 请检查相关配置",
					MC_NGINX_SERVER, server));
		}
		return server;
	}

	/**
	 * 获取NGinx地址的格式化地址
	 * @param origin 原地址
	 * @return 格式化后的地址
	 */
	private static String urlFormat(String origin) {
		if (StringUtils.isBlank(origin)) {
			return null;
		}
		String trim = origin.trim();
		// Trims the address and ensures one trailing slash, so "host:80" becomes "host:80/" and
		// "host:80/" is kept as is.
		return trim.endsWith("/") ? trim : trim + "/";
	}

	/**
	 * 是否存在Nginx的配置服务器
	 *
	 * @return 是否存在Nginx配置
	 */
	public static boolean isDeployMCNginxServer() {
		return StringUtils.isNotEmpty(getMCNginxServer());
	}


	/**
	 * 获取当前中台部署时指定的组件服务器根路径信息
	 * @return 组件服务器根路径
	 */
	public static String getMCNGServerRootPath() {
		String mcRootPath = System.getProperty(MC_NGINX_ROOT_PATH);
		return StringUtils.isNotEmpty(mcRootPath) ? mcRootPath : MC_UPLOAD_DEFAULT_ROOT_PATH;
	}

	/**
	 * 为补丁路径添加时间戳
	 * @param path 原始补丁路径
	 * @return 带时间戳的路径
	 */
	public static String appendTimeStamp(String path) {
		// Joins the path and the current formatted date-time with "_", removing every hyphen from
		// the date part.
		return path + "_" + DateUtils.getInFormatDateTime().replace("-", "");
	}

	/**
	 * 校验版本标识
	 * @param kdpkgs Xml Bean对象
	 */
	public static void grayPatchValidate(Kdpkgs kdpkgs) {
		String appGroup = kdpkgs.getAppGroup();
		// The app group must be present and must pass GrayAppUtils.validate; otherwise the upload
		// is rejected with an UploadException.
		if (JaxbUtils.isNull(appGroup)) {
			throw new UploadException("灰度补丁描述文件不正确，缺少版本标识");
		}
		if (!GrayAppUtils.validate(appGroup)) {
			throw new UploadException("灰度补丁描述文件不正确，灰度版本标识格式异常。版本标识需以g开头加上五位数字，如：g00001");
		}
	}

	/**
	 * 上传异常内容转换为中文
	 * @param ex 上传异常
	 * @return 上传异常描述(中文版)
	 */
	public static String uploadExceptionAnalysis(Exception ex){
		// Falls back to the exception's class name when it has no message. Only the first matching
		// English phrase is translated, and the result is logged to mc_environment_entity as well
		// as returned.
		String message = Objects.toString(ex.getMessage(), ex.getClass().getName());
		String newMsg;
		if(message.contains("No such file or directory")) {
			newMsg = message.replace("No such file or directory","系统找不到指定的文件");
		} else if(message.contains("kdpkgs.xml is not found")) {
			newMsg = message.replace("kdpkgs.xml is not found","kdpkgs.xml解析失败, 请检查补丁是否完整");
		} else{
			newMsg = message;
		}
		String description = String.format("上传升级包失败，失败原因：%s。", newMsg);
		Tools.addLog("mc_environment_entity", "上传升级包", description);
		return description;
	}
	
}
