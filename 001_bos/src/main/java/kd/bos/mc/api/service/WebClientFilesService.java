/*
 * Updates static web resources for a tenant's ISV folder. The request's files list is parsed into
 * File objects and each one is validated. The whole request is saved through
 * WebClientFilesDataService, and then each file is fetched into ./tempwebfile. Every zip or rar
 * archive is unpacked and copied to the environment's static resource location. That location is a
 * local Windows path, an nginx server or a remote machine. A failure during transfer returns an
 * error, but the saved record remains.
 */
package kd.bos.mc.api.service;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.api.bo.File;
import kd.bos.mc.api.bo.WebClientFiles;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.service.WebClientFilesDataService;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upload.PatchUpload;
import kd.bos.mc.upload.UploadFactory;
import kd.bos.mc.upload.UploadInfo;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.FileUtils;
import kd.bos.mc.utils.HttpsHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.Windows;
import kd.bos.mc.utils.ZipUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.SystemProperties;

import org.slf4j.Logger;

/**
 * @description 静态资源文件更新服务
 */
@McApiAuth(type = 5)
public class WebClientFilesService extends McApiService {

    /**
     * Holds the tenant number (billno) despite its name, and it is looked up with
     * getTenantByTenantNumber.
     */
    @McApiParam(name = "tenantid")
    @McApiOrm(entity = "mc_tenants", field = "billno")
    public String tenantId;

    @McApiParam(name = "dcid")
    public String dcId;

    @McApiParam
    public String isv;

    @McApiParam(notNull = false)
    public String keys;

    @McApiParam(notNull = false)
    public boolean relativePath = false;

    /**
     * A raw value that getFiles turns into File objects. Anything that is not a List yields no
     * files.
     */
    @McApiParam
    public Object files;


    private final static Logger LOGGER = LoggerBuilder.gotLogger(WebClientFilesService.class);

    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        WebClientFiles webClient = new WebClientFiles();
        webClient.setIsv(isv);
        webClient.setTenantId(this.tenantId);
        webClient.setDcid(dcId);
        webClient.setKeys(keys);
        webClient.setFiles(getFiles(this.files));

        // Every file needs a name, fileserverpath and servertype. "FS" files also need a destpath,
        // and names must pass the illegal-path check. The first failure returns an error before
        // anything is saved.
        for (File file : webClient.getFiles()) {
            if (StringUtils.isEmpty(file.getName()) || StringUtils.isEmpty(file.getFileServerPath()) || StringUtils.isEmpty(file.getServerType())) {
                return error(String.format("files中存在参数为空：name=%s,fileserverpath=%s,servertype=%s", file.getName(), file.getFileServerPath(), file.getServerType()));
            }
            if ("FS".equals(file.getServerType()) && StringUtils.isEmpty(file.getDestPath())) {
                return error("检测到files中destpath为空");
            }
            if (CommonUtils.isIllegalPath(file.getName())) {
                LOGGER.error("illegal path {}", file.getName());
                return error("检测到files中name非法");
            }
        }
        Tenant tenant = TenantService.getTenantByTenantNumber(webClient.getTenantId());
        Environment environment = EnvironmentService.getEnvironment(tenant.getCluster().getLong("id"));

        // The record is saved before any download, so it is kept even if the transfer below fails.
        WebClientFilesDataService.saveWebClientFiles(webClient);

        try {
            saveWebClientFiles(webClient, tenant, environment);
            return success("更新成功", null);
        } catch (Exception exp) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(exp));
            return error("更新失败：" + exp.getMessage());
        }
    }

    /**
     * Files are processed one by one in list order. An exception stops the loop, so files already
     * processed stay copied and later ones are skipped.
     */
    private void saveWebClientFiles(WebClientFiles webClient, Tenant tenant, Environment env) throws Exception {
        // A relative path, so the temp folder sits under the process working directory.
        String unzipFilePath = "." + java.io.File.separator + "tempwebfile" + java.io.File.separator;
        for (File file : webClient.getFiles()) {
            Machine machine = null;
            java.io.File downloadFile = null;
            String url = file.getFileServerPath();
            if (relativePath) {
                String mserviceUrl = UpgradeUtil.getMserviceUrl(env.getId());
                //相对路径
                if (url.startsWith("/")) {
                    String s = org.apache.commons.lang3.StringUtils.removeStart(url, "/");
                    String downUrl = mserviceUrl + s;
                    LOGGER.info(String.format("model relative 正在下载静态资源文件...url：%s", downUrl));
                    Map<String, String> headers = new HashMap<String, String>();
                    // The tenant number is sent in the tenantAlias header with the relative
                    // download.
                    headers.put("tenantAlias", tenant.getBillNo());
                    // 将压缩包拿到本地临时目录
                    downloadFile = new HttpsHelper(downUrl).download(unzipFilePath + file.getName(), headers);
                }
            } else {
                // An http or https address is downloaded directly. Anything else is treated as a
                // file service path and read as a stream.
                if (url.startsWith("http")) {
                    LOGGER.info(String.format("正在下载静态资源文件...url：%s", url));
                    // 将压缩包拿到本地临时目录
                    downloadFile = new HttpsHelper(url).download(unzipFilePath + file.getName());
                } else {
                    LOGGER.info(String.format("正在从文件服务器获取静态资源文件...url：%s", url));
                    InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url);
                    // 将压缩包存到本地临时目录
                    downloadFile = new java.io.File(unzipFilePath + file.getName());
                    FileUtils.createDir(unzipFilePath);
                    FileUtils.saveFileByInputStream(inputStream, downloadFile);
                }
            }
            LOGGER.info(String.format("下载文件结果：%s", downloadFile));
            // A failed or skipped download gives an empty type, so the archive branch below is not
            // entered.
            String fileType = getFileType(downloadFile == null ? StringUtils.getEmpty() : file.getName());
            // Only zip and rar archives are unpacked and copied. Other file types are downloaded
            // but go no further.
            if (downloadFile != null && ("zip".equalsIgnoreCase(fileType) || "rar".equalsIgnoreCase(fileType))) {
                // 得到上传信息
                UploadInfo uf = UploadFactory.get(tenant.getCluster().getLong("id"));

                // 获取补丁上传对象
                PatchUpload patchUpload = PatchUpload.create(uf);

                // Strips the dots and the extension to name the unpack folder, for example
                // "web.zip" becomes "webzip" and then "web".
                String fileName = file.getName().replace(".", "").replace(fileType, "");

                String unzipFolder = unzipFilePath + java.io.File.separator + fileName;
                // 解压缩 本地
                LOGGER.info("MC已成功下载传输文件，开始解压");
                ZipUtils.unzip(downloadFile, unzipFolder, false);
                env.setStatic(true);
                String remote = Tools.getPathString(env.getStatic_rs_machine_path());
                // The target is the static root, then "isv", then the ISV name, then the file's
                // destpath. It is checked for illegal path parts before use.
                String global = remote + Tools.getPathString("isv") + Tools.getPathString(webClient.getIsv())
                        + file.getDestPath();
                if (CommonUtils.isIllegalPath(global)) {
                    LOGGER.error("illegal path {}", global);
                    throw new IllegalArgumentException("入参中存在非法");
                }

                LOGGER.info("MC已成功解压文件，开始上传到静态资源机器");
                // 移动到静态资源机器
                // 如果是本地地址 那么就是本地机器
                if (remote.contains("\\") && !remote.startsWith("file://")) {
                    remote = "file://" + remote;
                }
                // For a local Windows target, the archive is copied from
                // user.dir\tempwebfile\<name> with a Windows copy. continue then skips the server
                // upload.
                if (Tools.isWindowsLoaclPath(remote)) {
                    global = remote + "\\isv\\" + webClient.getIsv() + "\\" + file.getDestPath().replace('/', '\\');
                    // 本地临时解压目录
                    String tempDir = SystemProperties.get("user.dir") + "\\tempwebfile\\" + fileName;
                    // 本地地址：创建目标目录后使用windows命令copy
                    FileUtils.createDir(global);
                    Windows.copy(tempDir, global, false);
                    continue;
                }
                // An nginx static server gets the folder through the patch upload object.
                // Otherwise the files are pushed to the environment's static resource machine.
                if (uf.isNginxServer()) {
                    // 使用nginx服务器对象进行交互
                    patchUpload.mkdir(global);
                    patchUpload.upload2Server(new MCFile(unzipFolder, false).getFile(), global);
                    patchUpload.close();
                } else {
                    machine = env.getStatic_rs_machine();
                    Tools.createRemoteDirIfNotExist(machine, global);
                    Tools.uploadLocalPath2RemoteDirectory(machine, unzipFolder, global);
                }
            }
        }
    }

    /**
     * Returns the text after the last dot, for example "a.b.zip" gives "zip". A name without a
     * dot, or a null or empty name, gives "".
     */
    private String getFileType(String name) {
        String returnValue = "";
        if (StringUtils.isNotEmpty(name)) {
            int index = name.lastIndexOf('.');
            if (index != -1 && index < name.length()) {
                returnValue = name.substring(index + 1);
            }
        }
        return returnValue;
    }

    /**
     * Each list element must be a HashMap, and keys are read in lower case. A missing key is
     * converted through Tools.getString, so the empty checks above catch it.
     */
    private List<File> getFiles(Object object) {
        List<File> returnList = new ArrayList<>();
        if (object instanceof List) {
            for (Object newObj : (List) object) {
                Map newMap = (HashMap) newObj;
                File file = new File();
                file.setDestPath(Tools.getString(newMap.get("destpath")));
                file.setFileServerPath(Tools.getString(newMap.get("fileserverpath")));
                file.setName(Tools.getString(newMap.get("name")));
                file.setNeedUpdate(CommonUtils.getBoolean(newMap.get("needupdate")));
                file.setServerType(Tools.getString(newMap.get("servertype")));
                returnList.add(file);
            }
        }
        return returnList;
    }
}
