/*
 * Waits for a user to restart services by hand, then checks that the environment is back online.
 * The loop check polls marker.holdsLock() every four seconds and bumps progress on each pass. It
 * ends only when the lock is no longer held.
 */
package kd.bos.mc.upgrade.restart;

import com.alibaba.fastjson.JSONObject;

import kd.bos.log.UpgradeLoggerHelper;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.upgrade.EnvironmentChecker;
import kd.bos.mc.upgrade.ProcessCode;

public class PromptRestartService extends AbstractLoopCheckRestartService {

    /**
     * Field initializers run after super(step) returns, so environment and ctx here hold whatever
     * the superclass constructor set.
     */
    private final UpgradeLogger upgradeLogger = new UpgradeLoggerHelper(environment.getId(), ctx.updateId(), processCode() );
    private final LoopCheck loopCheck = new LoopCheckImpl();

    public PromptRestartService( JSONObject step ) {
        super( step );
        // Built with this class's own logger, which is keyed by the TIPS_RESTART process code.
        this.envChecker = new EnvironmentChecker( environment.getId(), target, upgradeLogger );
    }

    @Override
    public ProcessCode processCode() {
        return ProcessCode.TIPS_RESTART;
    }

    @Override
    public String name() {
        return "PromptRestartService";
    }

    @Override
    protected LoopCheck loopCheck() {
        return loopCheck;
    }

    @Override
    public UpgradeLogger upgradeLogger() {
        return upgradeLogger;
    }

    private class LoopCheckImpl extends LoopCheck {
        private static final long INTERVAL = 4_000;
        private static final int REDUNDANCY = 10;

        public String id() {
            return "LoopCheck";
        }

        public String name() {
            return "服务重启";
        }

        public boolean doExecute() throws Exception {
            upgradeLogger.info( "当前集群为 " + environment.getName() + "(" + environment.getEnvNumber() + ")" );
            int i = 0;
            while ( marker.holdsLock() ) {
                addProgress();
                updateProgress();
                // With a 4 second sleep, this logs the waiting message on passes 0, 5, 10 and so
                // on, about once every 20 seconds.
                if ( i % 5 == 0 ) {
                    upgradeLogger.info( "等待用户确认重启..." );
                }
                i++;
                Thread.sleep( INTERVAL );
            }
            upgradeLogger.info("用户完成重启确认，准备检查苍穹启动状态。" );
            return envChecker.checkOnline( REDUNDANCY );
        }
    }
}
