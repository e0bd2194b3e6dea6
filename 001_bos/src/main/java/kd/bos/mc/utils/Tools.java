/*
 * Static helpers for a management console. They find the launch directory, probe whether a
 * host:port accepts connections, compare dotted version strings, and fetch a file from
 * comma-separated http, https or file sources. They also push local files or whole directory trees
 * to a remote machine through JSch/SCP, write operation log entries from the current
 * RequestContext, set a ZooKeeper scheduling-pause flag, make numeric random codes and run a
 * full-string regex check. The methods are independent; the only shared state is the logger and
 * one SecureRandom. checkZKCluster calls checkIpPort for each host, which calls isHostConnectable.
 * The directory upload recurses through itself on a single JschUtils that the caller opens and
 * closes.
 */
package kd.bos.mc.utils;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocketFactory;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mc.common.constant.ErrorCodeConst;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public class Tools {
    /**
     * Used as a prefix test for local sources in download, and as a case-insensitive substring
     * test in isWindowsLoaclPath.
     */
    public static final String WINDOWS_START_FILE_FLAG = "file://";
    private static final Logger LOGGER = LoggerBuilder.getLogger(Tools.class);

    /**
     * 获取本地jar包目录
     *
     * @return
     */
    public static String getLocalDirectory() {
        // Stays empty when the working directory does not resolve to a directory, so callers get
        // "" rather than null.
        String path = "";
        String tmp = System.getProperty("user.dir");
        // Appends a separator only when the working directory has none, so "/opt/mc/bin" becomes
        // "/opt/mc/bin/" before it is wrapped.
        if (!tmp.endsWith("/") && !tmp.endsWith("\\")) {
            tmp = tmp + File.separator;
        }
        File root = new MCFile(tmp).getFile();
        if (root.isDirectory()) {
            //获取jar包上级目录
            path = root.getParent();
        }
        return path;
    }

    /**
     * 给定一个主机名或ip地址判断是否可连接,方法内部控制了超时时间
     *
     * @param hostname
     * @param port
     * @param millis
     * @return
     */
    public static boolean isHostConnectable(String hostname, int port, int millis) {
        // connect only opens the TCP connection; the TLS handshake does not start until the first
        // read or write, so any listening port counts as reachable, TLS or not.
        try (Socket socket = SSLSocketFactory.getDefault().createSocket()) {
            // The port must lie in 0..65535, or InetSocketAddress throws an
            // IllegalArgumentException that is not caught here. An unknown host, a refusal or the
            // millis timeout ends in the IOException branch and returns false.
            socket.connect(new InetSocketAddress(hostname, port), millis);
            if (socket.isConnected()) {
                return true;
            }
        } catch (IOException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return false;
    }

    /**
     * 判断主机名是否可连接，以及端口是否接受请求
     *
     * @param url
     * @return
     */
    public static boolean checkIpPort(String url) {
        //分割IP与端口号
        String[] temp = url.split(":");
        if (temp.length != 2) {
            return false;
        }
        String host = temp[0];
        if (StringUtil.isEmpty(host)) {
            return false;
        }
        String[] split = temp[1].split("/");
        int port;
        try {
            port = Integer.parseInt(split[0]);
        } catch (Exception e) {
            return false;
        }
        return Tools.isHostConnectable(host, port, 1000);
    }

    /**
     * 递归比较版本号
     *
     * @param version1 前一个版本号
     * @param version2 后一个版本号
     * @return 前一个版本号大, 返回1,前一个版本号小返回-1，一样大 返回0，错误返回-2
     */
    public static int compareVersion(Object version1, Object version2) {
        //判空
        if (version1 == null || version2 == null) {
            // Any null input gives the error code -2, not an exception.
            return -2;
        }
        BigInteger[] __version1;
        BigInteger[] __version2;
        //判断是否是BigInteger[]类型，重复调用该函数时版本号就会变成BigInteger[]类型
        if (version1 instanceof BigInteger[] && version2 instanceof BigInteger[] && ((BigInteger[]) version1).length == ((BigInteger[]) version2).length) {
            // Taken only on the recursive calls below, which always pass two tails of equal
            // length; arrays of unequal length fall through to the String check and give -2.
            __version1 = (BigInteger[]) version1;
            __version2 = (BigInteger[]) version2;
        } else {
            //判断是否是String类型，否则直接返回错误
            if (version1 instanceof String && version2 instanceof String) {
                //将字符串分割成字符串数组
                String[] _version1 = ((String) version1).split("\\.");
                String[] _version2 = ((String) version2).split("\\.");
                //补全数组长度
                if (_version1.length < _version2.length) {
                    String[] temp = Arrays.copyOf(_version1, _version2.length);
                    for (int i = _version1.length; i < _version2.length; i++) {
                        temp[i] = "0";
                    }
                    _version1 = temp;
                } else if (_version1.length > _version2.length) {
                    String[] temp = Arrays.copyOf(_version2, _version1.length);
                    for (int i = _version2.length; i < _version1.length; i++) {
                        temp[i] = "0";
                    }
                    _version2 = temp;
                }
                //定义一个新的BigInteger数组用来存放字符串数组中的版本号，如果强转报错说明版本号不规范，直接返回错误
                int length = _version1.length;
                // Each segment is parsed with Long.parseLong. An empty segment (from "1..2" or
                // ""), a non-digit, or a value beyond the long range ends with -2.
                __version1 = new BigInteger[length];
                __version2 = new BigInteger[length];
                for (int i = 0; i < length; i++) {
                    try {
                        __version1[i] = BigInteger.valueOf(Long.parseLong(_version1[i]));
                        __version2[i] = BigInteger.valueOf(Long.parseLong(_version2[i]));
                    } catch (Exception e) {
                        return -2;
                    }
                }
            } else {
                return -2;
            }
        }
        //判断当前版本大小
        if (__version1[0].compareTo(__version2[0]) > 0) {
            return 1;
        } else if (__version1[0].compareTo(__version2[0]) < 0) {
            return -1;
        }
        //判断是否继续比较
        if (__version1.length == 1) {
            // Every segment matched, so the versions are equal.
            return 0;
        }
        //定义新的BigInteger数组，存放新的版本号
        int length = __version1.length;
        // Builds the tails without the head and recurses, so the depth equals the segment count.
        BigInteger[] p_version1 = new BigInteger[length - 1];
        BigInteger[] p_version2 = new BigInteger[length - 1];
        for (int i = 1; i < length; i++) {
            p_version1[i - 1] = __version1[i];
            p_version2[i - 1] = __version2[i];
        }
        return compareVersion(p_version1, p_version2);
    }

    /**
     * 返回下载总大小
     *
     * @param urlStrs
     * @param savePath
     * @param fileName
     * @param override
     * @return
     * @throws Exception
     */
    public static long download(String urlStrs, String savePath, String fileName, boolean override) throws Exception {
        // Creates the whole directory chain if missing and fails with an exception when mkdirs
        // reports false.
        File saveDir = new MCFile(savePath).getFile();
        if (!saveDir.exists()) {
            LOGGER.info("path not exist,create it");
            if (!saveDir.mkdirs()) {
                throw new Exception(String.format("mkdirs error：%s", savePath));
            }
        }
        // getName strips any directory part of fileName, so "../x/app.zip" is still saved as
        // saveDir/app.zip.
        File file = new File(saveDir, FilenameUtils.getName(fileName));
        LOGGER.info(file.getAbsolutePath());
        //判断是否覆盖
        if (file.exists() && !override) {
            // An existing file with override false is left untouched, and the method reports 0
            // bytes.
            LOGGER.info(String.format("%s 存在,不覆盖!", file.getAbsolutePath()));
            return 0L;
        }
        // The array is empty only when the input is nothing but commas (",," splits to length 0).
        // An empty entry inside the list, as in "a,,b", reaches the final else and throws.
        String[] urlStrArray = urlStrs.split(",");
        if (urlStrArray.length <= 0) {
            throw new Exception("The Appstore Zip url can not be empty.");
        }
        long downloadSize = 0L;
        // Sources are tried in order. The first http response other than 404, or the first
        // existing local file, ends the method with its size.
        for (String urlStr : urlStrArray) {
            LOGGER.info(urlStr);
            // Connect timeout is 5 seconds and no read timeout is set.
            if (StringUtils.isNotEmpty(urlStr) && urlStr.startsWith("http://")) {
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5 * 1000);
                conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
                //如果返回为404 说明文件不存在
                if (conn.getResponseCode() != 404) {
                    // Any status other than 404 is read here; getInputStream throws IOException
                    // for other error codes such as 500, which ends the whole call rather than
                    // trying the next source.
                    try (InputStream inputStream = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(file)) {
                        LOGGER.info("write inputstream to filestream");
                        downloadSize = IOUtils.copy(inputStream, fos);
                        LOGGER.info("filestream flush ");
                        fos.flush();
                        LOGGER.info(String.format("info:%s download success", url));
                    }
                    return downloadSize;
                }
            }
            //处理https协议的资源文件。
            else if (StringUtils.isNotEmpty(urlStr) && urlStr.startsWith("https://")) {
                // HttpsHelper writes the file itself, so the size is taken from the file's length
                // afterwards.
                LOGGER.info("download resource file with https protocol. url is:{}", urlStr);
                HttpsHelper httpsHelper = new HttpsHelper(urlStr);
                httpsHelper.download(file.getAbsolutePath());
                downloadSize = file.length();
                LOGGER.info("download resource file success. path:{}", file.getAbsolutePath());
            }
            //处理本地文件协议的资源文件
            else if (StringUtils.isNotEmpty(urlStr) && (urlStr.startsWith(WINDOWS_START_FILE_FLAG) || urlStr.startsWith("file:\\\\"))) {
                urlStr = urlStr.replaceFirst("file:[/\\\\]+", StringUtils.getEmpty());
                File source_file = new MCFile(urlStr).getFile();
                if (source_file.exists()) {
                    FileUtils.copy(urlStr,file.getAbsolutePath());
                    downloadSize = file.length();
                    LOGGER.info(String.format("info:%s download success", source_file));
                    return downloadSize;
                }
            }
            else {
                // Any other scheme, or an empty entry, aborts the loop even if later entries would
                // be valid.
                throw new Exception("Unknown download protocol.");
            }
        }
        // Reached when no source ended the loop early; it is 0 if every http source answered 404
        // and every local file was missing.
        return downloadSize;
    }


    /**
     * 为路径补全结尾分隔符
     *
     * @param path
     * @return
     */
    public static String getPathString(String path) {
        // Null and empty paths are returned unchanged.
        if (StringUtils.isEmpty(path)) {
            return path;
        }
        StringBuilder remoteRealPath = new StringBuilder(path);
        if (!path.endsWith("/") && !path.endsWith("\\")) {
            String flag = File.separator;
            // Reuses the style already in the path: "C:\repo" gets "\" and "/opt/a" gets "/".
            // Backslash is checked first, so a mixed path gets "\". A bare name such as "repo"
            // gets the platform separator.
            if (path.contains("\\")) {
                flag = "\\";
            } else if (path.contains("/")) {
                flag = "/";
            }
            remoteRealPath.append(flag);
        }
        return remoteRealPath.toString();
    }

    /**
     * 上传本地文件到远端服务器
     *
     * @param machine
     * @param localPath
     * @param remotePath
     * @throws IOException
     */
    @Deprecated
    public static void uploadLocalPath2RemoteDirectory(Machine machine, String localPath, String remotePath) throws IOException {
        Objects.requireNonNull(machine, "机器信息对象不能为空");
        JschUtils jschUtils = null;
        try {
            // The connection opened here is always closed in finally, also when the upload throws.
            jschUtils = JschFactory.getJschUtils(machine);
            uploadLocalPath2RemoteDirectory(machine, localPath, remotePath, jschUtils);
        } finally {
            if (jschUtils != null) {
                jschUtils.disConnect();
            }
        }
    }

    /**
     * jsch 版本上传本地目录到远程主机
     *
     * @param machine
     * @param localPath
     * @param remotePath
     * @param jschUtils
     * @throws IOException
     */
    public static void uploadLocalPath2RemoteDirectory(Machine machine, String localPath, String remotePath, JschUtils jschUtils)
            throws IOException {
        //这个方法内部用了递归来实现复制目录
        if (StringUtils.isEmpty(localPath) || CommonUtils.isIllegalPath(localPath)) {
            // All checks run again on each recursive call, because every child path passes through
            // this entry point.
            throw new IllegalArgumentException("本地文件路径为空或格式非法");
        }
        if (StringUtils.isEmpty(remotePath) || CommonUtils.isIllegalPath(remotePath)) {
            throw new IllegalArgumentException("远程路径为空或格式非法");
        }
        Objects.requireNonNull(machine, "机器信息对象不能为空");
        File localDir = new MCFile(localPath, false).getFile();
        if (!localDir.exists()) {
            throw new FileNotFoundException(String.format("本地路径%s不存在", localPath));
        }
        //远程路径为空时抛出异常
        if (StringUtils.isEmpty(remotePath)) {
            throw new FileNotFoundException("远程路径不能为空");
        }
        // Both paths get a trailing separator so that child names can be concatenated directly
        // below.
        String remoteRealPath = Tools.getPathString(remotePath);
        String localRealPath = Tools.getPathString(localPath);
        // A plain file is copied into remoteRealPath, and the IOException is logged and rethrown
        // to the caller.
        if (!localDir.isDirectory()) {
            try {
                jschUtils.scpPutFile(localRealPath, remoteRealPath);
            } catch (IOException e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                throw e;
            }
        } else {
            //说明是文件夹，先执行创建目录操作
            ChannelSftp channelSftp = null;
            try {
                // Creates the remote directory chain on a separate sftp channel that is closed
                // before the children are processed. JSch failures become a KDException carrying
                // ERROR_JSCH_EX.
                channelSftp = jschUtils.getChannelSftp();
                JschUtils.createParentRootList(channelSftp, remoteRealPath);
            } catch (JSchException | SftpException e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                throw new KDException(e, new ErrorCode(String.valueOf(ErrorCodeConst.ERROR_JSCH_EX), e.getMessage()));
            } finally {
                if (channelSftp != null) {
                    channelSftp.disconnect();
                }
            }
            // listFiles returns null on an I/O error, and then the directory is uploaded as an
            // empty one without any error.
            File[] files = localDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    //遍历的若是目录，则先创建
                    if (file.isDirectory()) {
                        // A subdirectory maps to a matching remote subdirectory: local "/app/conf"
                        // under "/srv/" recurses with "/srv/conf", which is created in turn. Plain
                        // files go into the current remote directory.
                        uploadLocalPath2RemoteDirectory(machine, localRealPath + file.getName(), remoteRealPath + file.getName(), jschUtils);
                    } else {
                        //子文件直接复制过去
                        uploadLocalPath2RemoteDirectory(machine, localRealPath + file.getName(), remoteRealPath, jschUtils);
                    }
                }
            }
        }
    }

    /**
     * 远程主机递归创建目录
     *
     * @param machine
     * @param remotePath
     * @return
     */
    @Deprecated
    public static boolean createRemoteDirIfNotExist(Machine machine, String remotePath) {
        // Returns false without contacting anything when the machine is null or the path is empty.
        boolean isCreated = false;
        if (machine != null && StringUtils.isNotEmpty(remotePath)) {
            isCreated = SCPUtils.createRemoteDir(machine, remotePath);
        }
        return isCreated;
    }

    /**
     * 上传本地文件到远端服务器
     *
     * @param machine    远程主机
     * @param localPath  本地文件
     * @param remotePath 远程路径
     */
    public static void uploadLocalFile2RemoteDirectory(Machine machine, String localPath, String remotePath) throws IOException {
        // Only the machine is checked here; path handling is left to SCPUtils.
        Objects.requireNonNull(machine, "机器信息为空");
        SCPUtils.scpPutFile(machine, localPath, remotePath);
    }

    /**
     * A non-null value that is not a String throws ClassCastException.
     */
    public static String getString(Object object) {
        return object != null ? (String) object : null;
    }

    /**
     * 获取环境变量中的值，优先获取系统property中的值，
     *
     * @param key
     * @return
     */
    public static String getValue(String key) {
        // A non-empty system property wins over the environment variable. An empty -Dkey="" falls
        // through, so with key=x in the environment the result is "x". The result is null when
        // neither is set.
        if (StringUtils.isNotEmpty(System.getProperty(key))) {
            return System.getProperty(key);
        } else if (StringUtils.isNotEmpty(System.getenv(key))) {
            return System.getenv(key);
        }
        return null;
    }


    /**
     * 将逗号分割的字符转换成Long类型的List
     *
     * @param idString
     * @return List<Long>
     */
    public static List<Long> getPKLongList(String idString) {
        // Null input gives an empty, mutable list.
        List<Long> returnList = new ArrayList<>();
        if (idString != null) {
            String[] ids = idString.split(",");
            for (String id : ids) {
                // Empty items are skipped, so "1,,2" gives [1, 2].
                if (StringUtils.isNotEmpty(id)) {
                    // Items are not trimmed, so " 3" or "a" throws NumberFormatException to the
                    // caller.
                    returnList.add(Long.valueOf(id));
                }
            }
        }
        return returnList;
    }

    /**
     * 判断是否是windows系统下的本地目录
     *
     * @param patchWarehousePath
     * @return
     */
    public static boolean isWindowsLoaclPath(String patchWarehousePath) {
        boolean isWindowsLoaclPath = false;
        if (StringUtils.isNotEmpty(patchWarehousePath)
                && patchWarehousePath.toLowerCase().contains(WINDOWS_START_FILE_FLAG)) {
            isWindowsLoaclPath = true;
        }
        // The second rule looks for two consecutive backslash characters, as in a UNC path
        // "\\server\share"; "C:\repo" with a single backslash does not match.
        if (!isWindowsLoaclPath && patchWarehousePath != null && patchWarehousePath.contains("\\\\")) {
            isWindowsLoaclPath = true;
        }
        return isWindowsLoaclPath;
    }

    /**
     * 增加操作日志，操作人为当前请求的用户
     *
     * @param bizObjID
     * @param opName
     * @param opDescription
     */
    public static void addLog(String bizObjID, String opName, String opDescription) {
        // The user id comes from the current request, so a RequestContext must be set on this
        // thread.
        addLog(bizObjID, opName, opDescription, Long.valueOf(RequestContext.get().getUserId()));
    }

    /**
     * 增加日志
     *
     * @param bizObjID
     * @param opName
     * @param opDescription
     */
    public static void addLog(String bizObjID, String opName, String opDescription, Long userId) {
        AppLogInfo info = new AppLogInfo();
        info.setUserID(userId);
        info.setOrgID(RequestContext.get().getOrgId());
        info.setOpTime(TimeServiceHelper.now());
        info.setClientType(RequestContext.get().getClient());
        // Requests whose client is "ThreadPool" are logged with the loopback address instead of
        // the login IP.
        if ("ThreadPool".equals(RequestContext.get().getClient())) {
            info.setClientIP("127.0.0.1");
        } else {
            info.setClientIP(RequestContext.get().getLoginIP());
        }
        info.setBizObjID(bizObjID);
        // bizObjID is also used as the form number to look up the owning application.
        info.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(bizObjID));
        info.setOpName(opName);
        info.setOpDescription(opDescription);
        //添加日志记录
        LogServiceHelper.addLog(info);
    }


    /**
     * 更改后台服务状态
     *
     * @param clusterId
     * @param value
     */
    public static void setBackgroundTask(Long clusterId, String value) {
        //设置后台调度暂停标志
        DefaultZookeeperSender defaultZookeeperSender = new DefaultZookeeperSender(clusterId);
        // The flag is stored under the cluster's common variable path, and value is written
        // exactly as given.
        String key = defaultZookeeperSender.getCommonVarPath() + "Schedule.trigger.paused";
        try {
            defaultZookeeperSender.setData(key, value);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            // Any failure while writing is logged and turned into a KDException with code 801.
            ErrorCode errorCode = new ErrorCode(String.valueOf(801), "后台事务参数设置失败");
            throw new KDException(errorCode);
        }
    }


    /**
     * A single generator is shared by every call to getRandom4.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 返回指定长度的数字随机码, 元素唯一
     */
    public static List<String> getDistinctRandom(int len, int num) {
        // Loops until num distinct codes exist. Only 10^len codes are possible, so num must not
        // exceed that; len 2 allows at most 100. A negative num makes the HashSet constructor
        // throw. The list order follows the set, not the order of generation.
        Set<String> s = new HashSet<>(num);
        while (s.size() < num) {
            s.add(getRandom4(len));
        }
        return new ArrayList<>(s);
    }

    /**
     * 获取随机数值
     * @param len 随机数长度
     * @return String
     */
    public static String getRandom4(int len) {
        String source = "0123456789";
        StringBuilder rs = new StringBuilder();
        for (int j = 0; j < len; j++) {
            // Each digit is drawn uniformly, so leading zeros occur, as in "0042"; len of 0 or
            // less gives "".
            rs.append(source.charAt(RANDOM.nextInt(10)));
        }
        return rs.toString();
    }

    /**
     * 校验zk集群是否可用
     *
     * @param connectString
     * @return
     */
    @Deprecated
    public static boolean checkZKCluster(String connectString) {
        // A single address is probed directly. Otherwise a strict majority must answer, and each
        // probe can take up to one second in turn.
        String[] hostsList = connectString.split(",");
        if (hostsList.length < 2) {
            return Tools.checkIpPort(connectString);
        }
        // Majority threshold: 5 hosts need 3 and 4 hosts also need 3. Empty entries count toward
        // the total but never as reachable.
        int len = (hostsList.length / 2) + 1;
        int index = 0;
        for (String host : hostsList) {
            if (StringUtils.isNotEmpty(host) && Tools.checkIpPort(host)) {
                index++;
            }
        }
        return index >= len;
    }


    /**
     * 校验字符串对特定内容的正则校验
     * @param value
     * @param regex
     * @return
     */
    public static boolean validateValue(String value, String regex) {
        // The pattern is compiled on every call, and matches requires the whole value to match. A
        // null value throws NullPointerException.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(value);
        return matcher.matches();
    }
}
