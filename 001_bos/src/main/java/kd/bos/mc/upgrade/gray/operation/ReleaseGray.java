/*
 * Releases gray directly on each data center in parallel and gathers every mservice reply into one
 * result. genTasks builds one task per data center id, executeTask from the base class runs them,
 * and releaseGray blocks until it has taken a result for each task, then resolves them.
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

import org.slf4j.Logger;

class ReleaseGray extends AbstractGrayInvoker<Pair<String, String>> implements ReleaseGrayOperation {

    private static final Logger log = LoggerBuilder.gotLogger(ReleaseGray.class);

    public ReleaseGray(long envId, String appGroup, List<String> dcIds) {
        super(envId, appGroup, dcIds);
    }


    @Override
    protected List<? extends Callable<Pair<String, String>>> genTasks() {
        List<ReleaseGrayTask> res = new LinkedList<>();

        // Looked up once per environment and shared by every task.
        String mserviceUrl = UpgradeUtil.getMserviceUrl(envId);
        for (String accountId : dcIds) {
            // The tenant alias and access token are looked up here, in the calling thread, before
            // any task is submitted. A data center id that is not a number makes Long.parseLong
            // throw, and then no request is sent.
            String tenantAlias = DataCenterService.getTenantNumByDCId(Long.parseLong(accountId));
            String accessToken = MserviceApiUtil.getAccessToken(mserviceUrl, tenantAlias, accountId, false);
            res.add(new ReleaseGrayTask(mserviceUrl, tenantAlias, accountId, accessToken));
        }
        return res;
    }

    @Override
    protected ExecutorService getExecutor() {
        return ExecutorFactory.getReleaseGrayInvokeExecutor(envId, appGroup);
    }

    @Override
    public GrayInvokeResult releaseGray() throws Exception {
        GrayInvokeResult result = new GrayInvokeResult();

        //publish the result after all actions complete.
        CompletionService<Pair<String, String>> completionService = executeTask();
        // take blocks until some task finishes, so results arrive in completion order. Looping
        // getTaskSize() times collects exactly one result per data center.
        for (int i = 0; i < getTaskSize(); i++) {
            Future<Pair<String, String>> take = completionService.take();
            // A failed task makes get throw an ExecutionException. That leaves the loop and skips
            // resolve, and tasks still running are not cancelled.
            Pair<String, String> kv = take.get();
            result.addResponse(kv.getKey(), kv.getValue());
        }

        result.resolve();
        return result;
    }

    /**
     * Non-static so that call and toString can read appGroup from the enclosing invoker.
     */
    private class ReleaseGrayTask implements Callable<Pair<String, String>> {

        private String mserviceUrl;
        private String tenantAlias;
        private String accountId;
        private String accessToken;

        private ReleaseGrayTask(String mserviceUrl, String tenantAlias, String accountId, String accessToken) {
            this.mserviceUrl = mserviceUrl;
            this.tenantAlias = tenantAlias;
            this.accountId = accountId;
            this.accessToken = accessToken;
        }

        /**
         * @return the data center id and the response returned by mservice. An exception is thrown when
         * a gray request error occurs
         */
        @Override
        public Pair<String, String> call() throws Exception {
            Pair<String, String> kv = new Pair<>();
            // The key is the data center id. It is set before the request and becomes the key of
            // the response in the result.
            kv.setKey(accountId);
            try {
                kv.setValue(MserviceApiUtil.releaseGray(mserviceUrl, accessToken, tenantAlias, appGroup));
                return kv;
            } catch (Exception e) {
                log.error("releaseGrayTask call error, {}", this.toString(), e);
                // Rethrown after logging so the failure reaches the caller through the Future.
                throw e;
            }
        }

        @Override
        public String toString() {
            // The access token is masked so that logged task descriptions do not carry it.
            return "ReleaseGrayTask{" +
                    "mserviceUrl='" + mserviceUrl + '\'' +
                    ", tenantAlias='" + tenantAlias + '\'' +
                    ", accountId='" + accountId + '\'' +
                    ", accessToken='***'" +
                    ", appGroup='" + appGroup + '\'' +
                    '}';
        }
    }


}
