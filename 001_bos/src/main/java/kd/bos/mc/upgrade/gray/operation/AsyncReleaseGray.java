/*
 * Starts an asynchronous release on each data center, then polls each one's status until every one
 * has finished. initialize sends the release request for each polling parameter and stores the
 * returned task id on it. doPoll passes the parameters to a runner on another thread and blocks on
 * a latch until the runner has a final answer for each data center or twenty minutes pass.
 * releaseGray then resolves the collected responses into one result.
 */
package kd.bos.mc.upgrade.gray.operation;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.upgrade.gray.AsyncGrayInvokeResult;
import kd.bos.mc.upgrade.gray.AsyncGrayInvoker;
import kd.bos.mc.upgrade.gray.GrayInvokeResult;
import kd.bos.mc.upgrade.pojo.GrayResultPollingParam;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.threads.ThreadPools;

import org.slf4j.Logger;

/**
 * 异步完成灰度
 */
class AsyncReleaseGray extends AsyncGrayInvoker<AsyncGrayInvokeResult> implements ReleaseGrayOperation {

    private static final Logger logger = LoggerBuilder.gotLogger(AsyncGrayInvoker.class);

    /**
     * Milliseconds the runner sleeps between polling rounds, that is ten seconds.
     */
    public static final int POLLING_INTERVAL = 10000;


    public AsyncReleaseGray(long envId, String appGroup, List<String> dcIds) {
        super(envId, appGroup, dcIds);
    }

    @Override
    protected void initialize() {
        // The first failing request ends the loop with error code 609, and the parameters after it
        // keep no task id.
        for (GrayResultPollingParam param : pollingParams) {
            try {
                String response = MserviceApiUtil.asyncReleaseGray(param);
                param.setTaskId(getTaskId(response));
            } catch (Exception e) {
                logger.error("invoke async releaseGray error.", e);
                throw new KDException(new ErrorCode(String.valueOf(609), "invoke async releaseGray error." + e.getMessage()));
            }
        }
    }

    @Override
    protected AsyncGrayInvokeResult doPoll() {
        //publish the result after all actions complete.
        AsyncGrayInvokeResult result = new AsyncGrayInvokeResult();
        CountDownLatch latch = new CountDownLatch(1);
        // The runner shares the result object with this method and counts the latch down once,
        // only after every data center has been counted as finished.
        ThreadPools.executeOnceIncludeRequestContext("asyncReleaseGrayRunner", new AsyncReleaseGrayRunner(pollingParams, result, latch));
        try {
            // 1200000 ms is twenty minutes. The boolean that await returns is not checked, so
            // after a timeout the result is returned as it stands at that moment.
            latch.await(1200000L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            logger.error("async release gray polling error", e);
        }

        return result;
    }

    @Override
    public GrayInvokeResult releaseGray() {
        //publish the result after all actions complete.
        AsyncGrayInvokeResult asyncGrayInvokeResult = doPoll();
        asyncGrayInvokeResult.resolve();

        return asyncGrayInvokeResult;
    }


    private static class AsyncReleaseGrayRunner implements Runnable {

        private GrayInvokeResult result;
        private CountDownLatch latch;
        private List<GrayResultPollingParam> params;

        /**
         * number of total poll tasks
         */
        private int taskSize;

        private AsyncReleaseGrayRunner(List<GrayResultPollingParam> params, GrayInvokeResult result, CountDownLatch latch) {
            // A private LinkedList copy lets finished entries be removed through the iterator
            // without changing the invoker's pollingParams.
            this.params = new LinkedList<>(params);
            this.result = result;
            this.latch = latch;
            // Fixed at construction. The outer loop ends once this many data centers have been
            // counted as finished.
            this.taskSize = params.size();
        }

        @Override
        public void run() {
            //a data center is completed when get not executing status.
            int responseCounter = 0;
            // Each round polls every data center still in the list. A data center is recorded and
            // removed on its first final outcome, so responseCounter counts it once. With no
            // parameters taskSize is zero, the loop is skipped and the latch is released at once.
            while (responseCounter < taskSize) {
                Iterator<GrayResultPollingParam> it = params.iterator();
                while (it.hasNext()) {
                    GrayResultPollingParam param = it.next();
                    try {
                        String response = MserviceApiUtil.getGrayStatus(param);
                        try {
                            JSONObject object = JSONObject.parseObject(response);
                            boolean success = object.getBoolean("success");
                            // A reply whose success flag is false is final: its raw body is stored
                            // and the data center leaves the list.
                            if (!success) {
                                logger.error("release gray not success, response is {}", response);
                                result.addResponse(param.getDcId(), response);
                                //remove the completed task
                                it.remove();
                                responseCounter++;
                                continue;
                            }
                            JSONObject data = object.getJSONObject("data");
                            Integer status = data.getInteger("status");
                            GrayStatus grayStatus = GrayStatus.getGrayStatus(status);
                            // Only EXECUTING keeps a data center in the list for the next round.
                            // Any other status counts as done and its reply is stored.
                            if (grayStatus == GrayStatus.EXECUTING) {
                                //执行中
                                continue;
                            } else {
                                //执行完成
                                result.addResponse(param.getDcId(), response);
                                //remove the completed task
                                it.remove();
                                responseCounter++;
                            }

                        } catch (Exception e) {
                            // An unreadable body, or a missing success flag or data object, ends
                            // up here. It also ends polling for that data center, and the raw
                            // response is kept.
                            logger.error("parse release gray response error! response:{}", response, e);
                            //如果有异常，表示完成灰度不成功，取消掉，把异常和返回结果放到生成的结果中让前端知道
                            result.addResponse(param.getDcId(), response);
                            it.remove();
                            responseCounter++;
                        }

                    } catch (Exception e) {
                        // When the status call itself fails, the exception message is stored in
                        // place of a response.
                        logger.error("get release gray response error!", e);
                        result.addResponse(param.getDcId(), e.getMessage());
                        it.remove();
                        responseCounter++;
                    }
                }

                try {
                    // The sleep also follows the round that finishes the last data center, so the
                    // latch drops only after one more interval. For example, three centers
                    // finishing over two rounds release the latch after about twenty seconds. An
                    // interrupted sleep is logged and polling carries on.
                    Thread.sleep(POLLING_INTERVAL);
                } catch (Exception e) {
                    logger.error("polling release gray error", e);
                }
            }
            latch.countDown();
        }
    }

}
