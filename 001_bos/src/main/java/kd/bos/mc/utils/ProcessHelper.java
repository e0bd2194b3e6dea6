/*
 * Runs a local command as a child process and reports the outcome as a boolean plus a readable
 * message, logging the command text when it fails. Callers build it with the command and an
 * optional timeout. They may then add environment variables and a log text, call execute, and read
 * getMessage afterwards.
 */
package kd.bos.mc.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.log.LoggerBuilder;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * 本地命令执行
 */
public class ProcessHelper {

    /**
     * 要执行的命令
     */
    private String[] commands;

    /**
     * 超时时间
     */
    private int timeout = 0;

    private String message;

    /**
     * When set, it replaces the space-joined command text in the failure log entry.
     */
    private String commandLog;

    /**
     * Added on top of the environment the child inherits, overriding entries with the same name.
     */
    private Map<String, String> env = new HashMap<>();

    private static final int EXIT_CODE_SUCCESS = 0;

    private static final String RESULT_ENCODING = "gbk";

    private static final Logger LOGGER = LoggerBuilder.gotLogger(ProcessHelper.class);

    private ProcessHelper() {
    }

    public ProcessHelper(String... commands) {
        this(commands, 0);
    }

    public ProcessHelper(String[] commands, int timeout) {
        this.commands = commands;
        this.timeout = timeout;
    }

    public String getMessage() {
        return message;
    }

    public void setCommandLog(String commandLog) {
        this.commandLog = commandLog;
    }

    public void setEnv(String ky, String val) {
        this.env.put(ky, val);
    }

    /**
     * Refuses, without starting anything, when any argument contains "..". A zero timeout waits
     * indefinitely and captures stderr as the failure text. A non-zero timeout is in milliseconds
     * and discards stderr, so err stays empty. Timeout and non-zero exit both end in the catch,
     * which sets message and returns false.
     */
    public boolean execute() {
        for (String command : commands){
            if (command.contains("..")){
                message = String.format("存在非法的执行命令[%s]，请检查路径参数", command);
                return false;
            }
        }
        boolean res = false;
        ProcessBuilder builder = new ProcessBuilder(commands);
        Process process = null;
        String log = StringUtils.isEmpty(commandLog) ? String.join(" ", commands) : commandLog;
        builder.environment().putAll(env);
        try {
            String err = StringUtils.getEmpty();
            process = builder.start();
            // Stdout is discarded on a background thread so the child cannot block on a full pipe.
            drainAsync(process.getInputStream());
            if (0 != timeout) {
                drainAsync(process.getErrorStream());
                boolean finished = process.waitFor(timeout, TimeUnit.MILLISECONDS);
                if (!finished) {
                    throw new InterruptedException("执行命令超时");
                }
            } else {
                // Stderr is decoded as GBK and read to its end before waitFor; the read only
                // returns once the child closes the stream.
                try (InputStream is = process.getErrorStream()) {
                    err = IOUtils.toString(is, RESULT_ENCODING);
                }
                LOGGER.info("执行命令返回内容：" + err);
                process.waitFor();
            }
            int exitValue = process.exitValue();
            LOGGER.info("执行命令返回结果：" + exitValue);
            if (EXIT_CODE_SUCCESS != exitValue) {
                throw new IOException(err);
            } else {
                message = "执行命令完成";
                res = true;
            }
        } catch (IOException | InterruptedException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            message = String.format("执行命令时出错：%s", e.getMessage());
            Tools.addLog("mc_machine_entity", "执行命令", log);
        } finally {
            if (null != process) {
                // Also kills a child that is still running after a timeout.
                process.destroy();
            }
        }
        return res;
    }

    /**
     * Runs on a daemon thread, so an unfinished reader never keeps the JVM alive. It closes the
     * stream when done, and a read error simply ends it.
     */
    private static void drainAsync(final InputStream is) {
        Thread drainer = new Thread(() -> {
            byte[] buf = new byte[8192];
            try (InputStream in = is) {
                while (in.read(buf) != -1) {
                    // 丢弃输出内容
                }
            } catch (IOException e) {
                LOGGER.info("读取命令输出结束：" + e.getMessage());
            }
        });
        drainer.setDaemon(true);
        drainer.start();
    }
}
