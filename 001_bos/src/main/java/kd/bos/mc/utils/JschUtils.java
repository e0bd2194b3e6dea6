/*
 * Wraps one JSch SSH session to a machine for running commands, copying files over SCP and opening
 * SFTP channels. Every operation first calls connect, which reuses a live session, and then opens
 * its own channel that it closes afterwards; the session stays open until disConnect. execCmd
 * writes its result into exitStatus, outBuffer and error and resets them at the start of each
 * call, so they describe only the last command. setTimeout must come before connect to affect the
 * session.
 */
package kd.bos.mc.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.mode.Machine;
import kd.bos.util.StringUtils;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * SSH(JSCH)客户端：连接、执行命令、SCP上传下载、SFTP
 */
public class JschUtils {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(JschUtils.class);

    private final String ip;
    private final int port;
    private final String username;
    /**登录密码(加密)*/
    private final String password;
    /**密钥文件名(mc_machine_entity.keyfile)*/
    private final String keyFile;
    /**私钥(加密)，为空时按密钥文件名从机器信息中读取*/
    private String privateKey;
    private final boolean useKeyFile;

    /**
     * Stays 0 unless setTimeout is called; the value is used for the session and for every channel
     * connect.
     */
    private int timeout;
    private Session session;

    /**
     * Stays -1 until a command's channel has closed and its exit code has been read.
     */
    private int exitStatus = -1;
    private StringBuilder outBuffer = new StringBuilder();
    private StringBuilder error;

    public JschUtils(Machine machine) {
        this.ip = machine.getIp();
        this.port = machine.getPort();
        this.username = machine.getUsername();
        this.password = machine.getPassword();
        this.useKeyFile = machine.isUseKeyFile();
        this.keyFile = machine.getKeyFile();
    }

    /**
     * @param machine mc_machine_entity 数据(可未保存)
     */
    public JschUtils(DynamicObject machine) {
        this(new Machine(machine));
        // Only this constructor preloads the encrypted key from the record, so a machine that is
        // not yet saved can connect; the Machine constructor leaves the key to be looked up by key
        // file name.
        this.privateKey = machine.getString("privatekey_tag");
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public Session getSession() {
        return session;
    }

    public int getExitStatus() {
        return exitStatus;
    }

    public StringBuilder getOutBuffer() {
        return outBuffer;
    }

    public StringBuilder getError() {
        return error;
    }

    /**
     * 建立SSH连接，已连接时不重复连接
     */
    public void connect() throws JSchException {
        // A session that exists but is no longer connected is replaced by a new one.
        if (session != null && session.isConnected()) {
            return;
        }
        JSch jsch = new JSch();
        if (useKeyFile) {
            // The stored key is encrypted, so it is decoded before JSch receives it; keyFile is
            // passed only as the identity name.
            byte[] key = Encrypters.decode(getPrivateKey()).getBytes(StandardCharsets.UTF_8);
            jsch.addIdentity(keyFile, key, null, null);
        }
        session = jsch.getSession(username, ip, port);
        // The password is set only when present, so a key-only machine connects with the key
        // alone.
        if (StringUtils.isNotEmpty(password)) {
            session.setPassword(Encrypters.decode(password));
        }
        Properties config = new Properties();
        config.put("StrictHostKeyChecking", "no");
        session.setConfig(config);
        session.setTimeout(timeout);
        session.connect(timeout);
    }

    private String getPrivateKey() throws JSchException {
        if (StringUtils.isEmpty(privateKey)) {
            // Falls back to the machine table, matched on key file name, and takes the first row.
            // If no row matches, the key stays empty and the error below is raised. A loaded key
            // is cached for later connects.
            privateKey = DB.query(DBRoute.base, "SELECT FPRIVATEKEY_TAG FROM T_MC_MACHINE WHERE FKEYFILE = ?",
                    new Object[]{keyFile}, rs -> rs.next() ? rs.getString(1) : null);
        }
        if (StringUtils.isEmpty(privateKey)) {
            throw new JSchException(String.format("密钥文件[%s]不存在", keyFile));
        }
        return privateKey;
    }

    /**
     * 测试机器能否连通，失败时抛出异常
     */
    public void test() throws Exception {
        try {
            connect();
        } finally {
            // Disconnects in finally whether connect succeeds or throws, so only the exception
            // signals a failure.
            disConnect();
        }
    }

    public void disConnect() {
        if (session != null) {
            // The session object is kept after disconnecting, and a later connect replaces it
            // because it is no longer connected.
            session.disconnect();
        }
    }

    public static void closeQuietly(JschUtils jschUtils) {
        if (jschUtils != null) {
            jschUtils.disConnect();
        }
    }

    public void execCmd(String cmd) throws IOException {
        execCmd(cmd, null);
    }

    /**
     * 执行远程命令，结果见 getExitStatus()、getOutBuffer()、getError()
     */
    public void execCmd(String cmd, UpgradeLogger logger) throws IOException {
        // Results are reset first so that a failed call does not leave values from an earlier
        // command.
        exitStatus = -1;
        outBuffer = new StringBuilder();
        error = null;
        ChannelExec channel = null;
        try {
            connect();
            channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(cmd);
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            channel.setErrStream(err);
            InputStream in = channel.getInputStream();
            channel.connect(timeout);
            // Reads stdout to the end of the stream, then polls every 10 ms until the channel
            // closes, because the exit status is only available after close.
            outBuffer.append(IOUtils.toString(in, StandardCharsets.UTF_8));
            while (!channel.isClosed()) {
                Thread.sleep(10);
            }
            exitStatus = channel.getExitStatus();
            if (err.size() > 0) {
                error = new StringBuilder(new String(err.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (JSchException e) {
            String message = String.format("机器(%s:%d)执行命令失败：%s", ip, port, e.getMessage());
            if (logger != null) {
                logger.error(message);
            }
            throw new IOException(message, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the exception, so callers can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
        }
    }

    /**
     * SCP上传本地文件
     *
     * @param localFile 本地文件路径
     * @param remote    远程目录(以/结尾)或远程文件路径
     */
    public void scpPutFile(String localFile, String remote) throws IOException {
        File file = new File(localFile);
        ChannelExec channel = null;
        try {
            connect();
            channel = (ChannelExec) session.openChannel("exec");
            // Starts the remote scp in sink mode; each checkAck reads its one-byte reply, where 0
            // means ready.
            channel.setCommand("scp -t " + quote(remote));
            OutputStream out = channel.getOutputStream();
            InputStream in = channel.getInputStream();
            channel.connect(timeout);
            checkAck(in);
            // The header gives mode, byte length and bare name; for example, a 2048-byte app.jar
            // sends "C0644 2048 app.jar".
            out.write(String.format("C0644 %d %s\n", file.length(), file.getName()).getBytes(StandardCharsets.UTF_8));
            out.flush();
            checkAck(in);
            try (InputStream fis = new FileInputStream(file)) {
                IOUtils.copy(fis, out);
            }
            // A zero byte ends the content, and the final ack confirms that the remote side stored
            // the file.
            out.write(0);
            out.flush();
            checkAck(in);
            out.close();
        } catch (JSchException e) {
            throw new IOException(String.format("上传文件%s到机器(%s:%d)失败：%s", localFile, ip, port, e.getMessage()), e);
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
        }
    }

    /**
     * SCP下载远程文件
     *
     * @param local      本地目录或本地文件路径
     * @param remoteFile 远程文件路径
     */
    public void scpGetFile(String local, String remoteFile) throws IOException {
        // 本地目录（以分隔符结尾）不存在时先建
        if (local.endsWith("/") || local.endsWith(File.separator)) {
            new File(local).mkdirs();
        }
        ChannelExec channel = null;
        try {
            connect();
            channel = (ChannelExec) session.openChannel("exec");
            // Runs scp in source mode; each zero byte written below is an ack that asks it to send
            // the next part.
            channel.setCommand("scp -f " + quote(remoteFile));
            OutputStream out = channel.getOutputStream();
            InputStream in = channel.getInputStream();
            channel.connect(timeout);
            out.write(0);
            out.flush();
            int c = checkAck(in);
            // checkAck has consumed the first byte, so any reply other than C, the file header
            // marker, is reported as a missing file.
            if (c != 'C') {
                throw new IOException("远程文件不存在：" + remoteFile);
            }
            // 0644 size name
            String header = readLine(in);
            // The limit of 3 keeps spaces in the name; for example, "0644 1024 my app.log" gives
            // size 1024 and the name "my app.log".
            String[] parts = header.split(" ", 3);
            long size = Long.parseLong(parts[1]);
            File target = new File(local);
            // When local is an existing directory the remote file name is appended; otherwise
            // local is used as the file path.
            if (target.isDirectory()) {
                target = new File(target, FilenameUtils.getName(parts[2]));
            }
            out.write(0);
            out.flush();
            try (OutputStream fos = new FileOutputStream(target)) {
                // Copies exactly size bytes and leaves the trailing status byte for checkAck.
                IOUtils.copyLarge(in, fos, 0, size);
            }
            checkAck(in);
            out.write(0);
            out.flush();
        } catch (JSchException e) {
            throw new IOException(String.format("从机器(%s:%d)下载文件%s失败：%s", ip, port, remoteFile, e.getMessage()), e);
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
        }
    }

    /**
     * 打开SFTP通道，使用后由调用方断开
     */
    public ChannelSftp getChannelSftp() throws JSchException, IOException {
        connect();
        ChannelSftp channelSftp = (ChannelSftp) session.openChannel("sftp");
        channelSftp.connect(timeout);
        return channelSftp;
    }

    /**
     * 逐级创建远程目录
     *
     * @return 目录已存在或创建成功返回true
     */
    public static boolean createParentRootList(ChannelSftp channelSftp, String remotePath) throws SftpException {
        if (StringUtils.isEmpty(remotePath)) {
            return false;
        }
        String path = remotePath.replace('\\', '/');
        // An absolute path stays absolute; for example, /opt/app/log stats /opt, then /opt/app,
        // then /opt/app/log, and creates each one reported missing.
        StringBuilder current = new StringBuilder(path.startsWith("/") ? "/" : "");
        for (String name : path.split("/")) {
            // Skips the empty segments produced by leading or doubled slashes.
            if (name.isEmpty()) {
                continue;
            }
            current.append(name);
            String dir = current.toString();
            try {
                channelSftp.stat(dir);
            } catch (SftpException e) {
                // Only a no-such-file error leads to mkdir; every other SFTP error is rethrown.
                if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                    throw e;
                }
                channelSftp.mkdir(dir);
            }
            current.append('/');
        }
        return true;
    }

    /**
     * 解析上传的私钥
     *
     * @param keyFileText 私钥文本
     * @return keyfile：密钥文件名；privatekey_tag：加密的私钥
     */
    public static Map<String, String> getKeyInfo(String keyFileText) {
        Map<String, String> info = new HashMap<>(2);
        // The key file name is the MD5 hex of the key text, so identical key text always maps to
        // the same name, and that name is what getPrivateKey looks up.
        info.put("keyfile", DigestUtils.md5Hex(keyFileText));
        info.put("privatekey_tag", Encrypters.encode(keyFileText));
        return info;
    }

    private static String quote(String arg) {
        // Wraps the argument in single quotes for the remote shell; each inner quote ends the
        // quoting, adds a double-quoted quote and reopens it, so a'b becomes 'a'"'"'b'.
        return "'" + arg.replace("'", "'\"'\"'") + "'";
    }

    private static int checkAck(InputStream in) throws IOException {
        int b = in.read();
        // In SCP, 1 is a warning and 2 a fatal error, each followed by a message line, and -1
        // means the stream ended; any other byte is returned for the caller to check.
        if (b == 1 || b == 2) {
            throw new IOException(readLine(in));
        }
        if (b == -1) {
            throw new IOException("SCP连接已断开");
        }
        return b;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Stops at a newline or at the end of the stream, and leaves the newline out of the
        // result.
        while ((c = in.read()) != -1 && c != '\n') {
            line.write(c);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }
}
