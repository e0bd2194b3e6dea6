/*
 * Restarts the applications touched by an upgrade through a monitor helper, then waits until their
 * instances are back. preProcess first refuses to run when the monitor belongs to a different
 * cluster than the environment being upgraded. The command sender asks the helper which instances
 * to restart for the changed items, stores them in restartedInstances and requests a rolling
 * restart. The status checker later reads that same map, so the sender must run before it. The
 * checker polls until each application has at least as many instances as before, all started after
 * the old ones, and then confirms the environment is online.
 */
package kd.bos.mc.upgrade.restart;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.monitor.InstanceInfo;
import kd.bos.mc.monitor.MonitorRestartHelper;
import kd.bos.mc.upgrade.EnvironmentChecker;
import kd.bos.mc.upgrade.UpdateException;

import org.slf4j.Logger;

public class MonitorRestartService extends CallAndWaitRestartService {
    private static final Logger logger = LoggerBuilder.getLogger(MonitorRestartService.class);
    private final MonitorRestartHelper helper;
    private final MonitorRestartCommandSender sender = new MonitorRestartCommandSender();
    private final MonitorRestartStatusChecker checker = new MonitorRestartStatusChecker();
    /**
     * Written by the sender and read by the checker; maps each application name to the instances
     * that ran before the restart, which serve as the baseline.
     */
    private ImmutableMap<String, List<InstanceInfo>> restartedInstances;

    public MonitorRestartService() {
        super();
        // envChecker, environment, target and upgradeLogger are not declared here, and they are
        // only read after super() has run.
        this.envChecker = new EnvironmentChecker(environment.getId(), target, upgradeLogger);
        this.helper = new MonitorRestartHelper(environment.getMonitor());
    }

    @Override
    public String name() {
        return "MonitorRestartService";
    }

    @Override
    public void preProcess() {
        // A cluster mismatch aborts with an UpdateException before any restart command is sent.
        if ( !helper.isCurrentCluster(environment.getEnvNumber())) {
            String message = "当前升级集群与配置monitor关联集群不一致，当前升级集群:" + environment.getEnvNumber() +
                    ", monitor对应集群:" + helper.getClusterName();
            upgradeLogger.error(message);
            throw new UpdateException(message);
        }
    }

    @Override
    protected RestartCommandSender sender() {
        return sender;
    }

    @Override
    protected RestartStatusChecker checker() {
        return checker;
    }

    /**
     * Builds one line per application, each starting with the platform line separator; for
     * example, an app with instances x and y gives a line naming the app followed by x,y.
     */
    private String groupRestartedInstances( Map<String, List<InstanceInfo>> instances ) {
        StringBuilder builder = new StringBuilder();
        for ( Map.Entry<String, List<InstanceInfo>> entry : instances.entrySet() ) {
            builder.append( System.getProperty( "line.separator" ) )
                    .append( "应用: " ).append( entry.getKey() )
                    .append( ", 实例：" )
                    .append( entry.getValue().stream().map( InstanceInfo::getInstanceId ).collect( Collectors.joining( "," ) ) );
        }
        return builder.toString();
    }

    private class MonitorRestartCommandSender extends RestartCommandSender {
        public String id() {
            return "MonitorRestartCommandSender";
        }

        public String name() {
            return "发送实例重启请求";
        }

        @Override
        boolean sendRestartCommand() throws Exception {
            // 获取本次变更的服务
            Set<String> itemNames = updateItemNames();
            boolean res = true;
            try {
                upgradeLogger.info( "获取需要重启的实例信息" );
                ImmutableMap.Builder<String, List<InstanceInfo>> builder = ImmutableMap.builder();
                // The checker works from this immutable copy of the helper's map, so later changes
                // to the helper's map do not alter the baseline.
                restartedInstances = builder
                        .putAll( helper.fetchRestartInstances( itemNames ) )
                        .build();
                upgradeLogger.info( "需要重启应用:" + String.join( ",", restartedInstances.keySet() ) );

                // An empty map is not an error: nothing is restarted, and the checker later
                // returns true at once.
                if ( restartedInstances.isEmpty() ) {
                    upgradeLogger.warn( "未检测到需要重启的实例信息。" );
                }
                else {
                    // 请求重启
                    upgradeLogger.info( "准备重启服务，" + groupRestartedInstances( restartedInstances ) );
                    // Only application names are passed on; the instance lists stay in
                    // restartedInstances for comparison after the restart.
                    helper.scrollRestart( restartedInstances.keySet() );
                    upgradeLogger.info( "重启请求发送完成" );
                }
            }
            catch ( Exception e ) {
                // Any failure while fetching or requesting is turned into a false result instead
                // of being thrown.
                res = false;
                upgradeLogger.error( "发送重启请求异常，" + e.getMessage() );
                logger.error( "sendRestartCommand error.", e );
            }
            return res;
        }
    }

    private class MonitorRestartStatusChecker extends RestartStatusChecker {
        public String id() {
            return "MonitorRestartStatusChecker";
        }

        public String name() {
            return "检查实例启动状态";
        }

        @Override
        boolean checkStatus() throws Exception {
            boolean result = false;
            // Nothing was restarted, so there is nothing to wait for.
            if ( restartedInstances.isEmpty() ) {
                logger.warn( "未进行实例重启，不执行状态检测" );
                return true;
            }
            // 等待30秒再开始检测
            upgradeLogger.info( "30秒后开始检查服务状态" );
            Thread.sleep( 30_000 );
            upgradeLogger.info( String.format( "准备检查应用%s服务状态", String.join( ",", restartedInstances.keySet() ) ) );
            // Stops on the first passing attempt; each failed attempt sleeps
            // helper.getRetryInterval() seconds before the next.
            for ( int i = 0; i < retryTimes(); i++ ) {
                upgradeLogger.info( "第" + ( i + 1 ) + "次尝试获取服务启动状态" );
                result = tryCheckStatus();
                if ( result ) {
                    break;
                }
                Thread.sleep( helper.getRetryInterval() * 1000L );
            }

            if ( !result ) {
                // 检测失败，定位问题
                upgradeLogger.error( "检查实例启动状态失败" );
                onFailure();
            }
            else {
                upgradeLogger.info( "实例启动成功，准备确认苍穹服务状态" );
                // Passing the instance check is not enough; the final result is whatever the
                // environment online check returns.
                result = envChecker.checkOnline( 30 );
            }
            return result;
        }

        /**
         * Returns false at once when an application has no current instances, or has at least as
         * many as before but any stale start time. An application with fewer instances only marks
         * the result false, and the loop goes on. An exception counts as a failed attempt.
         */
        private boolean tryCheckStatus() {
            boolean result;
            try {
                Map<String, List<InstanceInfo>> current = helper.fetchAppInstances( restartedInstances.keySet() );
                result = !current.isEmpty();
                for ( Map.Entry<String, List<InstanceInfo>> entry : restartedInstances.entrySet() ) {
                    List<InstanceInfo> currInstances = current.get( entry.getKey() );
                    // 没有运行中的实例，检测未通过
                    if ( currInstances == null || currInstances.isEmpty() ) {
                        return false;
                    }
                    // 大于等于时，检测实例启动状态
                    else if ( currInstances.size() >= entry.getValue().size() ) {
                        if ( !checkStartTime( currInstances, entry.getValue() ) ) {
                            return false;
                        }
                    }
                    // 当前运行实例数小于重启前运行实例，则表示检测未通过
                    else {
                        result = false;
                    }
                }
                return result;
            }
            catch ( Exception e ) {
                logger.error( "try check status error", e );
            }
            return false;
        }

        /**
         * Comparison is strict against every old instance: with old starts 100 and 200, a current
         * start of 250 passes, but 200 or 150 fails.
         */
        private boolean checkStartTime( List<InstanceInfo> current, List<InstanceInfo> old ) {
            // 当前每个实例的启动时间都须晚于所有旧实例
            for ( InstanceInfo currentInfo : current ) {
                long startTimestamp = currentInfo.getStartTimestamp();
                for ( InstanceInfo oldInfo : old ) {
                    if (  startTimestamp <= oldInfo.getStartTimestamp() ) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * With 2 restarted applications and a helper retry count of 5, this allows 3*2*5 = 30
         * attempts.
         */
        private int retryTimes() {
           return restartedInstances.isEmpty() ? helper.getRetryTimes() : 3 * restartedInstances.size() * helper.getRetryTimes();
        }

        /**
         * Fetches the instances again to log them, and names each application that has fewer
         * instances, none, or a start time not newer than before. The last character is deleted
         * before the suffix to drop the trailing comma.
         */
        private void onFailure() {
            try {
                Map<String, List<InstanceInfo>> current = helper.fetchAppInstances( restartedInstances.keySet() );
                upgradeLogger.error( "当前实例状态" + groupRestartedInstances( current ) );
                StringBuilder builder = new StringBuilder( "应用：" );
                for ( Map.Entry<String, List<InstanceInfo>> entry : restartedInstances.entrySet() ) {
                    if ( current.get( entry.getKey() ) != null && current.get( entry.getKey() ).size() < entry.getValue().size()) {
                        builder.append(  entry.getKey() ).append( "," );
                    }
                    // 无运行实例，或实例启动时间未更新
                    else if ( current.get( entry.getKey() ) == null || !checkStartTime(current.get( entry.getKey() ), entry.getValue()) ) {
                        builder.append(  entry.getKey() ).append( "," );
                    }
                }
                builder.deleteCharAt( builder.length() - 1 ).append( "未完成启动" );
                upgradeLogger.error( builder.toString() );
            }
            catch ( Exception e ) {
                logger.error( "get instance info error.", e );
                upgradeLogger.error( "获取实例信息异常, "  + e.getMessage() );
            }
        }
    }
}
