/*
 * Checks the patch repository, app store and static resource machines named in a ValidateContext
 * before an upgrade, and records the outcome on the ValidateJob through success or error. validate
 * maps the job's type number to a starting error-code number and hands off to machineValidate,
 * which runs up to three steps in order: an SSH connection test, creation of a validate_test
 * directory by remote shell command, and, for the two repository machines only, an
 * upload-then-HTTP-download round trip showing that the configured URL serves the configured path.
 * getMachine, getPath, getUrl and getMessage all switch on the same type-number strings. Once a
 * connection exists, shutdown removes the remote directory and closes the SSH session.
 */
package kd.bos.mc.validate.validator.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.common.entity.validate.ValidateCategory;
import kd.bos.mc.common.entity.validate.ValidateJob;
import kd.bos.mc.common.entity.validate.ValidateType;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.utils.HttpsHelper;
import kd.bos.mc.utils.JschUtils;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.validate.service.ValidateContext;
import kd.bos.mc.validate.validator.IValidator;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

public class MachineValidator extends AbstractValidator implements IValidator {

    private static final Logger LOG = LoggerBuilder.gotLogger(MachineValidator.class);

    @Override
    public ValidateCategory category() {
        return ValidateCategory.CATEGORY_MACHINE;
    }

    @Override
    public List<ValidateType> validateTypes() {
        List<ValidateType> validateTypes = new ArrayList<>(3);
        validateTypes.add(ValidateType.TYPE_MACHINE_PATCH);
        validateTypes.add(ValidateType.TYPE_MACHINE_APPSTORE);
        validateTypes.add(ValidateType.TYPE_MACHINE_RS);
        return validateTypes;
    }

    @Override
    public void validate(ValidateContext context, ValidateJob job) {
        String number = job.getTypeNumber();
        // Starting numbers 1, 4 and 7 give each machine type its own block of codes. Patch
        // failures report MC-004-001 to 003, app store 004 to 006, and static resources 007 to
        // 008, since static resources have no HTTP step. Unknown type numbers pass without any
        // check.
        switch (number) {
            case "machine_patch":
                this.machineValidate(context, job, 1);
                break;
            case "machine_appstore":
                this.machineValidate(context, job, 4);
                break;
            case "machine_rs":
                this.machineValidate(context, job, 7);
                break;
            default:
                this.success(job);
                break;
        }
    }

    private void machineValidate(ValidateContext context, ValidateJob job, int errorCodeNum) {
        TimeServiceHelper.getTimeStamp();
        String typeNumber = job.getTypeNumber();
        Machine machine = getMachine(context, typeNumber);
        String path = getPath(context, typeNumber);
        JschUtils jschUtils;

        //1. JSCH校验
        try {
            // Every failure in this step is reported as a wrong user name or password, including a
            // missing machine. jschUtils stays unassigned in that case, so the method must return
            // before later steps use it.
            if (Objects.isNull(machine)) {
                throw new Exception("机器信息不存在");
            }
            // Connection settings are reloaded from MachineService by machine name rather than
            // taken from the context's Machine object.
            DynamicObject data = MachineService.getMachineByName(machine.getName());
            jschUtils = new JschUtils(data);
            jschUtils.test();
            // Each completed step moves errorCodeNum on by one, so a later failure reports the
            // next code. For patch, a failed mkdir gives 1+1 = MC-004-002 and a failed HTTP check
            // gives 1+2 = MC-004-003.
            errorCodeNum += 1;
        } catch (Exception ex) {
            LOG.error("机器校验【" + typeNumber + "】失败，原因：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
            String message = getMessage(typeNumber, "用户名或密码不正确");
            this.error(job, new ErrorCode("MC-004-00" + errorCodeNum, message));
            return;
        }

        //2.脚本执行结果校验
        try {
            // "validate_test" is appended to path with no separator, so path is expected to end in
            // one. The whole argument is single-quoted, so spaces or shell characters in path stay
            // literal.
            String ssh = "mkdir -p " + quoteShellArg(path + "validate_test");
            SCPUtils.ShellResult shellResult = SCPUtils.execute(jschUtils, ssh);
            int exist_status = shellResult.getExist_status();
            // A non-zero exit status turns the command's standard error output into the failure
            // message.
            if (exist_status != 0) {
                throw new Exception(shellResult.getStd_err());
            }
        } catch (Exception ex) {
            LOG.error("机器校验【" + typeNumber + "】失败，原因：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
            String message = getMessage(typeNumber, ex.getMessage());
            // Only the session is closed here, not the temp directory, because the directory may
            // never have been created.
            disconnectJsch(jschUtils);
            this.error(job, new ErrorCode("MC-004-00" + errorCodeNum, message));
            return;
        }
        errorCodeNum += 1;

        // Static resource machines have no URL to check, so they clean up and finish right after
        // the directory test.
        if (StringUtils.equals(typeNumber, "machine_rs")) {
            shutdown(jschUtils, path, typeNumber);
            this.success(job);
            return;
        }

        //3.http校验
        try {
            String url = getUrl(context, typeNumber);
            String testText = "UpgradeValidateTest-" + UUID.randomUUID().toString().replace("-", "");
            String fileName = "UpgradeValidateTest_" + TimeServiceHelper.getTimeStamp() + ".txt";
            // The relative file name resolves against the JVM's working directory. The random text
            // means any file other than the one just uploaded fails the comparison.
            File uploadFile = new File(fileName);
            String localPath = uploadFile.getAbsolutePath();
            // && binds tighter than ||, so createNewFile is skipped when an existing file cannot
            // be deleted. Either problem is only logged, and writing is still attempted.
            if (uploadFile.exists() && !uploadFile.delete() || !uploadFile.createNewFile()) {
                LOG.error("机器校验【" + typeNumber + "】失败，原因：创建临时上传文件失败。");
            }
            try (FileWriter writer = new FileWriter(uploadFile)) {
                writer.write(testText);
                writer.flush();
            }
            String remoteFileDir = Tools.getPathString(path + "/validate_test/");
            jschUtils.scpPutFile(localPath, remoteFileDir);

            if (!uploadFile.delete()) {
                LOG.error("机器校验【" + typeNumber + "】失败，原因：删除临时上传文件失败。");
            }

            // url is joined with "validate_test/" directly, so it must end with a slash and map to
            // the same directory as path for the uploaded file to come back.
            String downloadUrl = url + "validate_test/" + fileName;
            HttpsHelper helper = new HttpsHelper(downloadUrl);
            // The download is given the same local path the upload used; that local file was
            // deleted just before.
            File downloadFile = helper.download(localPath);
            try (BufferedReader reader = new BufferedReader(new FileReader(downloadFile))) {
                // Only the first line is compared. A different or missing line means the URL does
                // not serve the directory reached over SSH.
                String text = reader.readLine();
                if (!StringUtils.equals(testText, text)) {
                    throw new Exception("地址与路径不匹配");
                }
            }
            if (!downloadFile.delete()) {
                LOG.error("机器校验【" + typeNumber + "】失败，原因：删除临时下载文件失败。");
            }
            this.success(job);
        } catch (Exception ex) {
            LOG.error("机器校验【" + typeNumber + "】失败，原因：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
            String message = getMessage(typeNumber, ex.getMessage());
            this.error(job, new ErrorCode("MC-004-00" + errorCodeNum, message));
        } finally {
            // Runs whether the HTTP check passed or failed, removing the remote directory and
            // disconnecting.
            shutdown(jschUtils, path, typeNumber);
        }
    }

    private void shutdown(JschUtils jschUtils, String path, String typeNumber) {
        deleteTempDir(jschUtils, path, typeNumber);
        disconnectJsch(jschUtils);
    }

    private void disconnectJsch(JschUtils jschUtils) {
        if (jschUtils != null) {
            jschUtils.disConnect();
        }
    }

    private void deleteTempDir(JschUtils jschUtils, String path, String typeNumber) {
        try {
            // The exit status of rm -rf is not checked and exceptions are only logged, so cleanup
            // never changes the job result.
            String cmd = "rm -rf " + quoteShellArg(path + "validate_test");
            SCPUtils.execute(jschUtils, cmd);
        } catch (Exception ex) {
            LOG.error(getMessage(typeNumber, "服务器清除临时目录失败，原因："
                    + ExceptionUtils.getExceptionStackTraceMessage(ex)));
        }
    }

    private static String quoteShellArg(String arg) {
        // Each embedded single quote becomes '"'"' (close, a double-quoted quote, reopen). For
        // example, a'b becomes 'a'"'"'b'.
        return "'" + arg.replace("'", "'\"'\"'") + "'";
    }

    private Machine getMachine(ValidateContext context, String typeNumber) {
        switch (typeNumber) {
            case "machine_patch":
                return context.getPatchMachine();
            case "machine_appstore":
                return context.getAppstoreMachine();
            case "machine_rs":
                return context.getStaticRsMachine();
            default:
                return null;
        }
    }

    /**
     * Static resource machines fall to the empty default, but machineValidate returns before step
     * 3 for them.
     */
    private String getUrl(ValidateContext context, String typeNumber) {
        switch (typeNumber) {
            case "machine_patch":
                return context.getPatchUrl();
            case "machine_appstore":
                return context.getAppStoreUrl();
            default:
                return "";
        }
    }

    private String getPath(ValidateContext context, String typeNumber) {
        switch (typeNumber) {
            case "machine_patch":
                return context.getPatchPath();
            case "machine_appstore":
                return context.getAppstorePath();
            case "machine_rs":
                return context.getStaticRsPath();
            default:
                return "";
        }
    }

    /**
     * Prefixes the message with the machine's label: patch repository, app repository or static
     * resource machine. Other types keep the message unchanged.
     */
    private String getMessage(String typeNumber, String message) {
        switch (typeNumber) {
            case "machine_patch":
                message = "补丁仓库机器" + message;
                break;
            case "machine_appstore":
                message = "应用仓库机器" + message;
                break;
            case "machine_rs":
                message = "静态资源机器" + message;
                break;
            default:
                break;
        }
        return message;
    }

}
