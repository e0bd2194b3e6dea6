/*
 * Stops an app group's gray upgrade on several data centers in parallel. genTasks builds one task
 * for each data center id, and each task carries the shared mservice URL and that center's tenant
 * alias. stopGray takes the CompletionService returned by executeTask and collects one outcome per
 * task into a GrayInvokeResult keyed by data center id, then resolves it. A task never throws: it
 * records a failed token fetch or a failed stop call as stack-trace text in its value.
 */
package kd.bos.mc.upgrade.gray.operation;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.Pair;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.gray.GrayInvokeResult;
import kd.bos.mc.utils.ExecutorFactory;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * <pre>
 * StopGray
 * 中止多租户灰度应用升级
 * </pre>
 */
class StopGray extends AbstractGrayInvoker<Pair<String, String>> implements StopGrayOperation {

    private static final Logger logger = LoggerBuilder.gotLogger(StopGray.class);

    public StopGray(long envId, String appGroup, List<String> dcIds) {
        super(envId, appGroup, dcIds);
    }

    @Override
    protected List<? extends Callable<Pair<String, String>>> genTasks() {
        List<StopGrayTask> tasks = new LinkedList<>();
        String mserviceUrl = UpgradeUtil.getMserviceUrl(this.envId);
        for (String dcId : this.dcIds) {
            // Long.parseLong throws on a non-numeric id, which aborts genTasks before any task is
            // returned.
            String tenantAlias = DataCenterService.getTenantNumByDCId(Long.parseLong(dcId));
            tasks.add(new StopGrayTask(mserviceUrl, tenantAlias, dcId));
        }
        return tasks;
    }

    @Override
    protected ExecutorService getExecutor() {
        return ExecutorFactory.getStopGrayInvokeExecutor(this.envId, this.appGroup);
    }

    @Override
    public GrayInvokeResult stopGray() throws Exception {
        GrayInvokeResult grayInvokeResult = new GrayInvokeResult();
        CompletionService<Pair<String, String>> completionService = executeTask();
        // take() blocks until the next task finishes, so results arrive in completion order, not
        // in dcIds order; the loop count must match the number of submitted tasks or take() waits
        // forever.
        for (int i = 0; i < this.getTaskSize(); i++) {
            Future<Pair<String, String>> future = completionService.take();
            // call() catches every Exception itself, so get() normally yields a pair whose value
            // is either the response or an error trace.
            Pair<String, String> kv = future.get();
            grayInvokeResult.addResponse(kv.getKey(), kv.getValue());
        }
        grayInvokeResult.resolve();
        return grayInvokeResult;
    }

    class StopGrayTask implements Callable<Pair<String, String>> {
        private String mserviceUrl;
        private String tenantAlias;
        private String accountId;

        /**
         * The key is fixed to the data center id in the constructor; the value is overwritten by
         * whichever step ran last.
         */
        private Pair<String, String> kv = new Pair<>();

        private String accessToken = null;

        public StopGrayTask(String mserviceUrl, String tenantAlias, String accountId) {
            this.mserviceUrl = mserviceUrl;
            this.tenantAlias = tenantAlias;
            this.accountId = accountId;
            this.kv.setKey(this.accountId);
        }

        @Override
        public Pair<String, String> call() {

            try {
                // If this fails, accessToken stays null and the stop call below still runs; its
                // response or error then replaces the token error text.
                accessToken = MserviceApiUtil.getAccessToken(mserviceUrl, tenantAlias, accountId, false);
            } catch (Exception e) {
                logger.error("StopGrayTask get accessToken error ", e);
                kv.setValue(ExceptionUtils.getExceptionStackTraceMessage(e));
            }

            try {
                String response = MserviceApiUtil.stopGray(mserviceUrl, accessToken, this.tenantAlias, StopGray.this.appGroup);
                kv.setValue(response);
            } catch (Exception e) {
                logger.error("StopGrayTask invoke stopGray error ", e);
                kv.setValue(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            return kv;
        }
    }
}
