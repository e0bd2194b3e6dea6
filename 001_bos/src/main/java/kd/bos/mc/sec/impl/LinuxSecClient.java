/*
 * Carries out development-resource file operations on a Linux app store machine over an SSH client
 * created at construction. Remote commands such as md5sum, ls, zip and cd run through
 * SCPUtils.execShell and are judged by isResultOk. Remote files are copied into a local temp
 * directory. listFiles returns raw "ls -l" lines that grepDirectories and grepFiles then parse.
 * close ends the session and deletes the local setappenv.sh copy that getSetAppEnv fetches.
 */
package kd.bos.mc.sec.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.sec.AbstractSecClient;
import kd.bos.mc.sec.AppStoreDir;
import kd.bos.mc.sec.ProfileWriter;
import kd.bos.mc.sec.SecSyncParams;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.HttpsHelper;
import kd.bos.mc.utils.JschFactory;
import kd.bos.mc.utils.JschUtils;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.util.StringUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;

public class LinuxSecClient extends AbstractSecClient {

    private final static Logger logger = LoggerBuilder.gotLogger(LinuxSecClient.class);
    
    private final static String FILE_SET_APP_ENV = "/kingdee/cosmic/mservice/mservice/bin/setappenv.sh";

    public static final String KEY_SSH_SESSION_TIMEOUT = "mc.ssh.session.timeout";
    public static final int DEFAULT_SYNC_SSH_SESSION_TIMEOUT = 1000 * 60 * 5;

    private final JschUtils client;

    public LinuxSecClient(SecSyncParams params) {
        super(params);
        // The session timeout comes from the environment's mc.ssh.session.timeout setting and
        // defaults to 1000*60*5 = 300000.
        this.client = JschFactory.getJschUtils(
                params.getAppStore(),
                EnvironmentService.getInteger(
                        params.getEnvId(),
                        LinuxSecClient.KEY_SSH_SESSION_TIMEOUT,
                        LinuxSecClient.DEFAULT_SYNC_SSH_SESSION_TIMEOUT));
    }

    @Override
    public File getFile(String path) throws IOException {
        File tmpDir = getTempDir();
        // The file is stored in the temp directory under its remote base name, so
        // ".../bin/setappenv.sh" is returned as <temp>/setappenv.sh.
        SCPUtils.scpGetFile(client, tmpDir.getAbsolutePath(), path);
        String remoteFileName = CommonUtils.getFilePath(path);
        return new File(tmpDir.getAbsolutePath(), FilenameUtils.getName(remoteFileName));
    }

    @Override
    public File download(String fileName, String url) throws IOException {
        return new HttpsHelper(url).download(getTempDir().getAbsolutePath());
    }

    @Override
    public void upload(File local, String desPath) throws IOException {
        Tools.uploadLocalFile2RemoteDirectory(secSyncParams.getAppStore(), local.getAbsolutePath(), desPath);
    }

    @Override
    public String hash(String file) {
        // md5sum prints the hash and then the path, so the first space-separated token is the
        // hash. A failed command or empty output is logged and raised as a RuntimeException.
        String cmd = String.format("md5sum  %s", shellArg(file));
        SCPUtils.ShellResult result = SCPUtils.execShell(client, cmd);
        if (SCPUtils.isResultOk(result) && !StringUtils.isEmpty(result.getStd_out())) {
            return result.getStd_out().split(" ")[0];
        } else {
            logger.error(String.format("in: %s %n out: %s %n error: %s",
                    result.getStd_in(), result.getStd_out(), result.getStd_err()));
            throw new RuntimeException("sum md5 error.");
        }
    }

    @Override
    public Map<String, String> hashFiles(String dir) {
        String command;
        // Only the directory is quoted. The *.* glob stays outside the quotes so the remote shell
        // still expands it, as in '/data/x/'*.*. Only names containing a dot are hashed.
        if (dir.endsWith("/")) {
            command = "md5sum " + shellArg(dir) + "*.*";
        } else {
            command = "md5sum " + shellArg(dir) + "/*.*";
        }
        SCPUtils.ShellResult result = SCPUtils.execShell(client, command);
        if (!SCPUtils.isResultOk(result)) {
            logger.error(String.format("in: %s %n out: %s %n error: %s",
                    result.getStd_in(), result.getStd_out(), result.getStd_err()));
            return new HashMap<>();
        }
        // Each line is split on whitespace, keyed by the base name of the path with the hash as
        // value, so "abc  /data/x/a.js" maps a.js to abc.
        Map<String, String> fileHashes = Arrays.stream(result.getStd_out().split(System.lineSeparator()))
                .map(s -> s.split("\\s+"))
                .collect(Collectors.toMap(arr -> FilenameUtils.getName(arr[1]), arr -> arr[0]));
        return fileHashes;
    }

    @Override //ls -l[s] /kingdee/ccos/tomcat/tomcat/webapps/
    public List<String> listFiles(String path) {
        SCPUtils.ShellResult result = SCPUtils.execShell(client, "ls -l " + shellArg(path));
        if (!SCPUtils.isResultOk(result)) {
            logger.error("list file error "
                    + System.lineSeparator()
                    + "in:{}"
                    + System.lineSeparator()
                    + "out:{}"
                    + System.lineSeparator()
                    + "error:{}", result.getStd_in(), result.getStd_out(), result.getStd_err());
            // A failed command and an empty listing both give an empty list. A successful listing
            // is returned as raw lines, including the "total" header.
            return new ArrayList<>();
        }
        List<String> files = Arrays.stream(result.getStd_out().split(System.lineSeparator()))
                .collect(Collectors.toList());
        return files;
    }

    @Override
    public void zip(String archiveFile, String targetFile) {
        zip(archiveFile, targetFile, null, null);
    }

    @Override
    public void zip(String source, String targetFile, String[] files, String[] exclude) {
        String includeFiles = "./";
        String excludeFiles = StringUtils.getEmpty();
        if (!(files == null || files.length == 0)) {
            includeFiles = Arrays.stream(files).map(LinuxSecClient::shellArg).collect(Collectors.joining(" "));
        }

        if (!(exclude == null || exclude.length == 0)) {
            excludeFiles = "-x " + Arrays.stream(exclude).map(LinuxSecClient::shellArg).collect(Collectors.joining(" "));
        }
        //  cd  /kingdee/ccos/tomcat/tomcat/webapps/webapp &&  zip -r ../webapp.zip ./ zhgl -x .rs.*
        String cmd = String.format("cd %s &&  zip -r %s %s  %s", shellArg(targetFile), shellArg(source), includeFiles, excludeFiles);
        SCPUtils.ShellResult result = SCPUtils.execShell(client, cmd);
        // An ok result with empty stdout also counts as failure.
        if (!SCPUtils.isResultOk(result) || StringUtils.isEmpty(result.getStd_out())) {
            String error = String.format("zip file failed. command : %s %n, result: %s", cmd, result.getStd_err());
            logger.error(error);
            throw new RuntimeException("zip file failed. command :" + cmd);
        }
    }

    @Override
    public boolean existsDirectory(String path) {
        String cmd = String.format("cd %s", shellArg(path));
        SCPUtils.ShellResult shellResult = SCPUtils.execShell(client, cmd);
        return SCPUtils.isResultOk(shellResult);
    }

    @Override
    public boolean isEmptyDirectory(String path) {
        String cmd;
        if (path.endsWith("/")) {
            cmd = "ls " + shellArg(path) + "*.*";
        } else {
            cmd = "ls " + shellArg(path) + "/*.*";
        }
        SCPUtils.ShellResult shellResult = SCPUtils.execShell(client, cmd);
        // The directory counts as empty when ls finds no name matching *.*. So a directory holding
        // only dot-less names is reported empty.
        return !SCPUtils.isResultOk(shellResult);
    }

    /**
     * Returns the last whitespace-separated field of an "ls -l" line, where the entry name stands.
     */
    private final static Function<String, String> LAST_INDEX_VALUE = (ele -> {
        String[] split = ele.split("\\s+");
        return split[split.length - 1];
    });

    @Override
    public List<String> grepDirectories(List<String> files) {
        return files.stream()
                .filter(s -> s.startsWith("d"))
                .map(LAST_INDEX_VALUE)
                .collect(Collectors.toList());
    }

    @Override
    public List<String> grepFiles(List<String> files) {
        return files.stream()
                .filter(s -> s.startsWith("-"))
                .map(LAST_INDEX_VALUE)
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, String> grepLibsConfigs(File appEnvFile) {
        // A null file, which getSetAppEnv returns on failure, gives EMPTY_SET_APP, and so does an
        // empty or unreadable file.
        if (appEnvFile == null) {
            return ProfileWriter.EMPTY_SET_APP;
        }
        List<String> lines = readFile(appEnvFile);
        if (lines.isEmpty()) {
            return ProfileWriter.EMPTY_SET_APP;
        }

        // Comment lines are skipped, "export " is removed, and only keys listed by
        // AppStoreDir.getLibsArray() are kept. The -1 limit turns "KEY=" into an empty value
        // instead of throwing. A key repeated in the file makes toMap throw IllegalStateException.
        return lines.stream()
                .filter(s -> !s.startsWith("#"))
                .map(s -> s.replace("export ", StringUtils.getEmpty()).trim())
                .filter(s -> ArrayUtils.contains(AppStoreDir.getLibsArray(), s.split("=")[0]))
                .collect(Collectors.toMap(s -> s.split("=")[0], (s -> s.split("=", -1)[1])));
    }

    @Override
    public File getSetAppEnv() {
        try {
            // An IOException is logged and null is returned.
            return getFile(LinuxSecClient.FILE_SET_APP_ENV);
        } catch (IOException e) {
            logger.error("get setAppEnv file failure. cause by: {}", e.getMessage());
        }
        return null;
    }

    @Override
    public boolean makeDirectory(String path) {
        return SCPUtils.createRemoteDir(this.client, path);
    }

    @Override
    public void close() throws Exception {
        JschUtils.closeQuietly(client);
        // Deletes the copy that getFile stored under the remote file's base name.
        removeSetAppEnv();
    }

    private void removeSetAppEnv() {
        try {
            File file = new File(getTempDir().getAbsolutePath(), "setappenv.sh");
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            logger.error("remove setappenv.sh fail.", e);
        }
    }

    private static String shellArg(String value) {
        // Wraps the value in single quotes and turns each inner quote into '"'"' so the shell
        // reads it literally. For example, a'b becomes 'a'"'"'b'.
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    private List<String> readFile(File file) {
        List<String> lines = new ArrayList<>(16);
        // Lines are trimmed, so indented comment lines still start with "#" for grepLibsConfigs.
        // On IOException the lines read so far are returned.
        try  (BufferedReader bufferedReader =  new BufferedReader(new FileReader(file))){
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                lines.add(line.trim());
            }
        } catch (IOException e) {
            logger.error("read file error.", e);
        }

        return lines;
    }
}
