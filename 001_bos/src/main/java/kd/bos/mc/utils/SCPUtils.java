/*
 * Wraps a JschUtils SSH connection to copy files to and from a remote host, create remote
 * directories, run shell commands and upload local directory trees. Most operations come in two
 * forms. The form taking a Machine opens its own JschUtils connection and disconnects it in a
 * finally block. The form taking a JschUtils uses the caller's connection and leaves it open,
 * closing only any SFTP channel it opened itself. Shell commands all pass through execute, which
 * copies the command's exit status and output buffers from JschUtils into a ShellResult and logs
 * them. The execShell wrappers turn most failures into a null result, and isResultOk and
 * getErrorMessage treat that null as a failed command.
 */
package kd.bos.mc.utils;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Objects;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.log.UpgradeLoggerHelper;
import kd.bos.mc.common.constant.ErrorCodeConst;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.mode.Machine;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * 使用SCP协议远程操作工具类
 *
 */
public class SCPUtils {

    private SCPUtils() {
    }

    private static final Logger LOGGER = LoggerBuilder.gotLogger(SCPUtils.class);

    // region SCP协议基本操作

    /**
     *
     * 通过scp传输文本文件到远程主机,使用JschUtils实例
     *
     * @param client
     *            SSH客户端实例(可传入已连接实例)
     * @param localDir
     *            本地文件地址
     * @param remoteFile
     *            远程文件地址
     */
    public static void scpPutFile(JschUtils client, String localDir, String remoteFile) throws IOException {
        // The caller's connection is neither opened nor closed here; IO failures are logged with
        // their stack trace and rethrown unchanged.
        try {
            client.scpPutFile(localDir, remoteFile);
        }
        catch (IOException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));

            throw e;
        }
    }

    /**
     *
     * 通过scp传输文本文件到远程主机,使用Machine节点实例
     *
     * @param machine
     *            Machine节点实例
     * @param localDir
     *            本地文件地址
     * @param remoteFile
     *            远程文件地址
     */
    public static void scpPutFile(Machine machine, String localDir, String remoteFile) throws IOException {

        // Each call opens a fresh connection for this single transfer, and the finally block
        // disconnects it whether the copy succeeds or throws.
        JschUtils jschUtils = new JschUtils(machine);

        try {
            jschUtils.scpPutFile(localDir, remoteFile);
        }
        catch (IOException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));

            throw e;
        } finally {
            jschUtils.disConnect();
        }
    }

    /**
     *
     * 通过scp获取远程文本文件,使用JschUtils实例
     *
     * @param client
     *            SSH客户端实例(可传入已连接实例)
     * @param localDir
     *            本地文件地址
     * @param remoteFile
     *            远程文件地址
     */
    public static void scpGetFile(JschUtils client, String localDir, String remoteFile) throws IOException {
        // IO failures are rethrown here without logging. Any other exception can only be a runtime
        // one, since only IOException is declared; it is logged and swallowed, and the method then
        // returns normally.
        try {
            client.scpGetFile(localDir, remoteFile);
        }
        catch (IOException ie) {
            throw ie;
        }
        catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     *
     * 通过scp获取远程文本文件,使用Machine节点实例
     *
     * @param machine
     *            Machine节点实例
     * @param localDir
     *            本地文件地址
     * @param remoteFile
     *            远程文件地址
     */
    public static void scpGetFile(Machine machine, String localDir, String remoteFile) throws IOException {

        // IOException propagates and other exceptions are only logged, as in the JschUtils
        // overload; in every case the finally block closes the connection opened here.
        JschUtils jschUtils = new JschUtils(machine);

        try {
            jschUtils.scpGetFile(localDir, remoteFile);
        }
        catch (IOException ie) {
            throw ie;
        }
        catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            jschUtils.disConnect();
        }
    }

    /**
     * 创建远程目录
     *
     * @param machine
     *      远程机器节点
     * @param remotePath
     *      创建目录路径
     *
     * @return
     *      如果创建目录成功返回true,否则返回false
     */
    public static boolean createRemoteDir(Machine machine, String remotePath) {
        JschUtils jschUtils = new JschUtils(machine);

        // isCreate is definitely assigned at the return, because every catch path throws.
        boolean isCreate;
        ChannelSftp channelSftp = null;
        try {
            // The result of createParentRootList becomes this method's result. Checked JSch, SFTP
            // and IO failures are logged and wrapped in a KDException carrying ERROR_JSCH_EX and
            // the original message.
            channelSftp = jschUtils.getChannelSftp();
        	
        	isCreate = JschUtils.createParentRootList(channelSftp, remotePath );
        } catch (JSchException | SftpException | IOException e) {
        	LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        	throw new KDException( e, new ErrorCode(String.valueOf(ErrorCodeConst.ERROR_JSCH_EX), e.getMessage())) ;
        } finally {
        	// The channel is closed before the connection; it is still null if getChannelSftp
        	// failed, hence the check.
        	if (channelSftp != null) 
        		channelSftp.disconnect();
            jschUtils.disConnect();
        }
        return isCreate;
    }

    /**
     * 创建远程目录
     *
     * @param client
     *      ssh连接对象
     * @param remotePath
     *      创建的目录路径
     *
     * @return
     *      如果创建目录成功返回true,否则返回false
     */
    public static boolean createRemoteDir(JschUtils client, String remotePath) {

        boolean isCreate;
        ChannelSftp channelSftp = null;
        try {
            // Only the SFTP channel opened here is closed afterwards, so the caller's session
            // stays connected for further commands.
            channelSftp = client.getChannelSftp();

            isCreate = JschUtils.createParentRootList(channelSftp, remotePath );
        } catch (JSchException  | SftpException  | IOException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDException( e, new ErrorCode(String.valueOf(ErrorCodeConst.ERROR_JSCH_EX), e.getMessage())) ;
        } finally {
            if (channelSftp != null)
                channelSftp.disconnect();
        }
        return isCreate;
    }

    // endregion

    // region SCP执行Shell基本操作

    /**
     * SSH执行Shell结果集
     */
    public static class ShellResult {
        /**
         * 执行Shell后标准输出
         */
        private String std_out;
        /**
         * 执行Shell后错误输出(如果有)
         */
        private String std_err;
        /**
         * 执行Shell命令
         */
        private String std_in;
        /**
         * 执行Shell返回状态码(如果执行成功则为0)
         */
        private int exist_status;

        public String getStd_out() {
            return std_out;
        }

        public void setStd_out(String std_out) {
            this.std_out = std_out;
        }

        public String getStd_err() {
            return std_err;
        }

        public void setStd_err(String std_err) {
            this.std_err = std_err;
        }

        public String getStd_in() {
            return std_in;
        }

        public void setStd_in(String std_in) {
            this.std_in = std_in;
        }

        public int getExist_status() {
            return exist_status;
        }

        public void setExist_status(int exist_status) {
            this.exist_status = exist_status;
        }
    }

    /**
     *
     * 通过SCP执行远程Shell命令,并获取远程标准输出或错误输出
     *
     * @param machine
     *            Machine节点实例
     * @param shell
     *            shell脚本命令
     * @param timeout
     *            执行命令的超时时间
     */
    public static ShellResult execShell(Machine machine, String shell,int timeout) {

        ShellResult shellResult = null;

        // 创建Jsch连接实例
        JschUtils jschUtils = new JschUtils(machine);
        // The timeout is set on the connection before execute runs the command, so it applies to
        // this run.
        jschUtils.setTimeout(timeout);

        // Any failure, authentication included, is logged and gives a null result instead of an
        // exception.
        try {
            shellResult = execute(jschUtils, shell);
        } catch (Exception e) {
            LOGGER.error("execute shell error.",e);
            return shellResult;
        } finally {
            // 关闭连接资源
            jschUtils.disConnect();
        }

        return shellResult;
    }

    /**
     *
     * 通过SCP执行远程Shell命令,并获取远程标准输出或错误输出
     *
     * @param machine
     *            Machine节点实例
     * @param shell
     *            shell脚本命令
     */
    public static ShellResult execShell(Machine machine, String shell) {

        ShellResult shellResult = null;

        // 创建Jsch连接实例
        JschUtils jschUtils = new JschUtils(machine);

        try {
            shellResult = execute(jschUtils, shell);
        } catch (Exception e) {
            String msg = e.getMessage();
            // An authentication failure is recognised by the substring "Auth fail" in the
            // exception message. It is the only case that escapes, as a KDException with code 701
            // naming the machine's ip, port and user, and the finally block still disconnects
            // first. Every other failure is logged and returns null.
            if (msg != null && msg.contains("Auth fail")) {
                String message = String.format("机器(ip=%s,port=%d,user=%s)访问失败", machine.getIp(), machine.getPort(), machine.getUsername());
                LOGGER.info(message);
                ErrorCode errorCode = new ErrorCode(String.valueOf(701), message) ;
                throw new KDException( errorCode) ;
            }
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return shellResult;
        } finally {
            // 关闭连接资源
            jschUtils.disConnect();
        }

        return shellResult;
    }

    /**
     *
     * 通过SCP执行远程Shell命令,并获取远程标准输出或错误输出
     *
     * @param machine
     *            Machine节点实例
     * @param shell
     *            shell脚本命令
     * @param loggerHelper
     *            UpgradeLoggerHelper实例
     */
    public static ShellResult execShell(Machine machine, String shell, UpgradeLoggerHelper loggerHelper) {
        ShellResult shellResult = null;

        // 创建Jsch连接实例
        JschUtils jschUtils = new JschUtils(machine);

        try {
            // Output goes through the UpgradeLogger overload of execute, so it is written to the
            // given helper instead of the class logger.
            shellResult = execute(jschUtils, shell, loggerHelper);
        } catch (Exception e) {
            String msg = e.getMessage();
            // Here an authentication failure only adds a log line and is not thrown, unlike the
            // two-argument overload; the method returns null as for any other failure.
            if (msg != null && msg.contains("Auth fail")) {
                loggerHelper.info(String.format("机器访问失败(ip=%s,port=%d,user=%s)", machine.getIp(), machine.getPort(), machine.getUsername()));
            }
            loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return shellResult;
        } finally {
            // 关闭连接资源
            jschUtils.disConnect();
        }

        return shellResult;
    }

    /**
     *
     * 通过SCP执行远程Shell命令,并获取远程标准输出或错误输出,使用JschUtils实例
     *
     * @param jschUtils
     *            JschUtils实例(可传入已连接实例)
     * @param shell
     *            shell脚本命令
     */
    public static ShellResult execShell(JschUtils jschUtils, String shell) {
        ShellResult shellResult = null;

        // The caller's session is used as it is. A disconnected session is only logged and is not
        // connected by this method, and the session is not closed afterwards.
        Session session = jschUtils.getSession();

        try {
            if (!session.isConnected()) {
                String message = String.format("机器访问失败(ip=%s,port=%d,user=%s)", session.getHost(), session.getPort(), session.getUserName());
                LOGGER.info(message);
            }

            LOGGER.info("connected from " + session.getHost() + ".");

            // Any exception from execute is logged and swallowed, which leaves the result null.
            shellResult = execute(jschUtils, shell);
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg != null && msg.contains("Auth fail")) {
                LOGGER.warn(String.format("机器访问失败(ip=%s,port=%d,user=%s)", session.getHost(), session.getPort(), session.getUserName()));
            }
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        return shellResult;
    }

    /**
     *
     * 通过SCP执行远程Shell命令,并获取远程标准输出或错误输出,使用JschUtils实例
     *
     * @param jschUtils
     *            JschUtils实例(可传入已连接实例)
     * @param shell
     *            shell脚本命令
     * @param loggerHelper
     *            UpgradeLogger实例
     */
    public static ShellResult execShell(JschUtils jschUtils, String shell, UpgradeLogger loggerHelper) {
        ShellResult shellResult = null;

        Session session = jschUtils.getSession();

        try {
            if (!session.isConnected()) {
                String message = String.format("机器访问失败(ip=%s,port=%d,user=%s)", session.getHost(), session.getPort(), session.getUserName());
                loggerHelper.info(message);
            }

            LOGGER.info("connected from " + session.getHost() + ".");

            // Command output and errors go to the supplied UpgradeLogger, while the class logger
            // records only the host. A failure is logged to the supplied logger first and leaves
            // the result null.
            shellResult = execute(jschUtils, shell, loggerHelper);
        } catch (Exception e) {
            loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            String msg = e.getMessage();
            if (msg != null && msg.contains("Auth fail")) {
                loggerHelper.info(String.format("机器访问失败(ip=%s,port=%d,user=%s)", session.getHost(), session.getPort(), session.getUserName()));
            }
        }

        return shellResult;
    }

    /**
     * Runs the command, then copies the exit status and buffers into a new ShellResult. std_out is
     * set only when the status is 0, and std_err only when the status is nonzero and an error
     * buffer exists, so at most one of them is set. For a command that exits with 1 and error text
     * "x", the response entry reads "resp:", "null", "x" on separate lines, because String.format
     * prints the unset std_out as "null".
     */
    public static ShellResult execute(JschUtils jschUtils, String shell, UpgradeLogger loggerHelper) throws IOException {
        jschUtils.execCmd(shell, loggerHelper);

        int exitStatus = jschUtils.getExitStatus();

        ShellResult shellResult = new ShellResult();
        shellResult.setStd_in(shell);
        shellResult.setExist_status(exitStatus);
        if (exitStatus == 0) {
            shellResult.setStd_out(jschUtils.getOutBuffer().toString());
        } else {
            if (jschUtils.getError() != null) {
                shellResult.setStd_err(jschUtils.getError().toString());
            }
        }

        loggerHelper.info(String.format("in:%n%s", shellResult.getStd_in()));
        loggerHelper.info(String.format("resp:%n%s%n%s", shellResult.getStd_out(),
                shellResult.getStd_err() == null ? "" : shellResult.getStd_err()));
        loggerHelper.info(String.format("Shell Exist Status: %s", shellResult.getExist_status()));
        return shellResult;
    }

    public static ShellResult execute(JschUtils jschUtils, String shell) throws IOException {
        // Delegates with logging on, so the command text and its output go to the class logger.
        return execute(jschUtils, shell, true);
    }

    /**
     * Follows the same steps as the UpgradeLogger overload, but logs to the class logger only when
     * log is true. Passing false keeps the command text and output out of the log.
     */
    public static ShellResult execute(JschUtils jschUtils, String shell, boolean log) throws IOException {
        jschUtils.execCmd(shell);

        int exitStatus = jschUtils.getExitStatus();

        ShellResult shellResult = new ShellResult();
        shellResult.setStd_in(shell);
        shellResult.setExist_status(exitStatus);
        if (exitStatus == 0) {
            shellResult.setStd_out(jschUtils.getOutBuffer().toString());
        } else {
            if (jschUtils.getError() != null) {
                shellResult.setStd_err(jschUtils.getError().toString());
            }
        }

        if (log) {
            LOGGER.info(String.format("in:%n%s", shellResult.getStd_in()));
            LOGGER.info(String.format("resp:%n%s%n%s", shellResult.getStd_out(),
                    shellResult.getStd_err() == null ? "" : shellResult.getStd_err()));
            LOGGER.info(String.format("Shell Exist Status: %s", shellResult.getExist_status()));
        }
        return shellResult;
    }

    /**
     * With a null result, the kind the execShell wrappers return on failure, the caller's message
     * is used, or the fixed "command failed" text when that message is null or empty. With a
     * result, its std_err is returned and message is ignored; that is null when the command exited
     * with 0. Example: ("", null) gives the fixed text, and ("m", result with std_err "e") gives
     * "e".
     */
    public static String getErrorMessage(String message, ShellResult shellResult) {
        String localMessage = message;
        if (StringUtils.isEmpty(message)) {
            localMessage = "执行命令失败";
        }
        return shellResult == null ? localMessage : shellResult.getStd_err();
    }

    public static boolean isResultOk(ShellResult shellResult) {
        // A null result counts as failure, so calls whose exceptions were swallowed are reported
        // as not OK.
        return shellResult != null && shellResult.getExist_status() == 0;
    }

    // endregion

    // region SCP扩展函数实现

    /**
     * SCP—上传本地文件或目录到远程服务器上的同名目录
     *
     * @param client
     *      ssh连接对象
     * @param remotePath
     *      远程路径
     * @param localPath
     *      本地路径
     *
     * @throws FileNotFoundException
     *      当本地路径不存在时抛出异常
     */
    public static void uploadLocalPath2RemoteDirectory(JschUtils client, String localPath, String remotePath) throws IOException {
    	// Validation happens only at this entry point. The client must be non-null, and both paths
    	// must be non-empty and pass CommonUtils.isIllegalPath, or an exception is thrown before
    	// anything is transferred; the recursive calls below skip these checks.
    	Objects.requireNonNull(client, "JschUtils不可为空.");
        if (kd.bos.util.StringUtils.isEmpty(localPath) || CommonUtils.isIllegalPath(localPath))
            throw new IllegalArgumentException("本地文件路径为空或格式非法");

        if (kd.bos.util.StringUtils.isEmpty(remotePath) || CommonUtils.isIllegalPath(remotePath))
            throw new IllegalArgumentException("远程路径为空或格式非法");

        _uploadLocalPath2RemoteDirectory(client, localPath, remotePath);
    }

    private static void _uploadLocalPath2RemoteDirectory(JschUtils client, String localPath, String remotePath) throws IOException {
        // A missing local path raises FileNotFoundException. A plain file is sent to
        // remoteRealPath by scpPutFile, while a directory first gets its remote counterpart and
        // then has each entry handled recursively.
        File localDir = new MCFile(localPath, false).getFile();
        if (!localDir.exists()) {
            throw new FileNotFoundException(String.format("本地路径%s不存在", localPath));
        }

        if (kd.bos.util.StringUtils.isEmpty(remotePath)) {
            throw new FileNotFoundException("远程路径不能为空");
        }

        // 规范远程目录路径名, 文件夹名后以/结尾
        String remoteRealPath = Tools.getPathString(remotePath) ;

        // 规范本地路径名, 文件夹名后以环境分隔符结尾
        String localRealPath = Tools.getPathString(localPath) ;

        if (!localDir.isDirectory()) {
            // 本地路径为文件路径，则将文件路径上传至远程主机同名目录即可
            try {
                // A failure is logged and rethrown, which also stops every enclosing level of the
                // recursive upload.
                client.scpPutFile(localRealPath, remoteRealPath);
            } catch (IOException e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                throw e;
            }
        } else {
        	ChannelSftp channelSftp = null;
            // 本地路径为目录路径，则遍历本地目录递归上传至远程主机的同名目录
        	try {
        		// 如果远程目录不存在,则创建远程目录
        		channelSftp = client.getChannelSftp();
        		// The SFTP channel lives only for this step and is closed in finally before the
        		// recursion, so no channel stays open during the nested uploads. JSch and SFTP
        		// failures become a KDException with ERROR_JSCH_EX; other IO failures pass to the
        		// caller.
        		JschUtils.createParentRootList(channelSftp, remoteRealPath) ;        		
        	} catch (JSchException | SftpException e) {
        		LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        		throw new KDException( e, new ErrorCode(String.valueOf(ErrorCodeConst.ERROR_JSCH_EX), e.getMessage())) ;
        	} finally {
        		if (channelSftp != null)
        			channelSftp.disconnect(); 
        	}
        	

            // 深度遍历本地目录，递归上传至远程主机的同名目录
            File[] files = localDir.listFiles();
            // listFiles returns null when the directory cannot be read, and then nothing below it
            // is uploaded. Subdirectories get the remote path extended by their name, relying on
            // the trailing "/" from getPathString, while files go to the current remote directory.
            // For local d/ holding a.txt and sub/, a.txt goes to r/ and sub is handled as r/sub.
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        _uploadLocalPath2RemoteDirectory(client, localRealPath + file.getName(), remoteRealPath + file.getName());
                    } else {
                        _uploadLocalPath2RemoteDirectory(client, localRealPath + file.getName(), remoteRealPath);
                    }
                }
            }
        }
    }

    // endregion
}
