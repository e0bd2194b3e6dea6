// Stand-in for the Cosmic host's LogServiceHelper: the platform operation log, written to this logger as JSON lines.
package kd.bos.servicehelper.log;

import com.alibaba.fastjson.JSON;

import kd.bos.log.api.AppLogInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogServiceHelper {

    private static final Logger LOG = LoggerFactory.getLogger(LogServiceHelper.class);

    public static void addLog(AppLogInfo info) {
        LOG.info(JSON.toJSONString(info));
    }
}
