/*
 * Configures Logback once, in the static initializer, so the root logger writes to a daily rolling
 * mc.log file, and hands out SLF4J loggers cached by name. The log directory comes from the
 * logPath system property, or else a logs folder in the parent of the working directory. The level
 * comes from the mc.log.level setting and defaults to INFO. A setup failure is logged through
 * log4j and swallowed, so the class still loads and getLogger still returns loggers.
 */
package kd.bos.mc.common.log;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerBuilder {

    private static final Logger LOGGER = Logger.getLogger(LoggerBuilder.class);
    /**
     * Keyed by logger name; entries are never removed.
     */
    private static final ConcurrentMap<String, org.slf4j.Logger> container = new ConcurrentHashMap<>();

    static {
        try {
            initLogConfig();
        }
        catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    private LoggerBuilder() {
    }

    public static org.slf4j.Logger getLogger(Class classes) {

        return getLogger(classes.getName());
    }

    /**
     * A cache hit returns at once; on a miss, getCLogger checks the cache again before building.
     * Two threads can still both miss, and then the later put wins.
     */
    private static org.slf4j.Logger getLogger(String name) {

        org.slf4j.Logger logger = container.get(name);
        if (logger != null) {
            return logger;
        }

        return getCLogger(name);
    }

    private static org.slf4j.Logger getCLogger(String name){

        org.slf4j.Logger logger = container.get(name);
        if (logger != null) {
            return logger;
        } else {
            logger = build(name);
            container.put(name, logger);
            return logger;
        }
    }

    private static org.slf4j.Logger build(String name) {

        return LoggerFactory.getLogger(name);
    }

    private static Level getLevel(){

        String levelCode = Tools.getValue("mc.log.level");
        // A blank value gives INFO; Logback's Level.toLevel returns DEBUG for text it does not
        // recognise.
        return StringUtils.isEmpty(levelCode) ? Level.INFO : Level.toLevel(levelCode);
    }

    private static void initLogConfig() {

        final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        final String logPath = getLogPath();
        final String logPathHistory = getLogHistoryPath();
        // Counts rollover periods, so ten days of history files are kept alongside the active
        // file.
        final int maxHistory = 10;

        RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();
        rollingFileAppender.setContext(loggerContext);
        rollingFileAppender.setAppend(true);
        rollingFileAppender.setName("mcLogAppender");
        rollingFileAppender.setFile(logPath);

        TimeBasedRollingPolicy rollingPolicy=new TimeBasedRollingPolicy();
        // A bare %d uses the yyyy-MM-dd date format, so the file rolls over daily, for example to
        // mc.log.2024-01-31.
        rollingPolicy.setFileNamePattern(logPathHistory);
        rollingPolicy.setMaxHistory(maxHistory);
        rollingPolicy.setContext(loggerContext);
        // The policy needs its parent appender before it starts, and it must be started before the
        // appender itself starts.
        rollingPolicy.setParent(rollingFileAppender);
        rollingPolicy.start();
        rollingFileAppender.setRollingPolicy(rollingPolicy);

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        String pattern = "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level %logger Line:%-3L - %msg%n";
        encoder.setPattern(pattern);
        encoder.setCharset(StandardCharsets.UTF_8);
        encoder.setContext(loggerContext);
        encoder.start();

        rollingFileAppender.setEncoder(encoder);
        rollingFileAppender.start();

        // Attaching to ROOT sends every logger in this context to mc.log, in addition to any
        // appenders already on the root logger.
        ch.qos.logback.classic.Logger mcLogger = loggerContext.getLogger("ROOT");
        mcLogger.setLevel(getLevel());
        mcLogger.addAppender(rollingFileAppender);

        AsyncAppender asyncAppender = new AsyncAppender();
        asyncAppender.setContext(loggerContext);
        asyncAppender.start();
        mcLogger.addAppender(asyncAppender);
    }

    private static String getLogPath(){

        String file = "mc.log";
        String path = Tools.getPathString(getConfigPath());
        return path + file;
    }

    private static String getLogHistoryPath(){

        String file = "mc.log.%d";
        String path = Tools.getPathString(getConfigPath());
        return path + file;
    }

    /**
     * For example, a working directory of /opt/app/bin yields getPathString("/opt/app") + "logs"
     * plus a separator. If the working directory is not a directory and logPath is unset, the
     * empty path becomes just a separator. Only a trailing "/" is checked, so a logPath ending in
     * a backslash still gets File.separator appended.
     */
    private static String getConfigPath(){

        String path = "";
        String tmp = System.getProperty("user.dir");
        if (!tmp.endsWith("/") && !tmp.endsWith("\\")) {
            tmp += File.separator;
        }

        // default: "logs" directory beside the working directory, overridable by -DlogPath
        File root = new File(tmp);
        if (root.isDirectory()) {
            path = Tools.getPathString(root.getParent()) + "logs";
        }

        if(System.getProperty("logPath") != null){
            path = System.getProperty("logPath");
        }

        if(!path.trim().endsWith("/")){
            path += File.separator;
        }

        return path;
    }
}
