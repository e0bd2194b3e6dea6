/*
 * Runs a batch of gray tasks on an executor and returns a CompletionService that hands back their
 * results in the order they finish. A subclass supplies the executor and the task list.
 * executeTask submits every task and records how many there are, and the caller then takes exactly
 * getTaskSize() results.
 */
package kd.bos.mc.upgrade.gray.operation;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;

abstract class AbstractGrayInvoker<R> {

    protected long       envId;
    protected String     appGroup;
    protected List<String> dcIds;


    /**
     * Stays zero until executeTask has run, and is overwritten on each later call.
     */
    private int taskSize;

    protected AbstractGrayInvoker(long envId, String appGroup, List<String> dcIds) {
        this.envId    = envId;
        this.appGroup = appGroup;
        this.dcIds    = dcIds;
    }

    /**
     * 生成灰度任务
     *
     * @return 任务列表
     */
    protected abstract List<? extends Callable<R>> genTasks();

    /**
     * 获取执行器
     *
     * @return 执行器
     */
    protected abstract ExecutorService getExecutor();

    protected CompletionService<R> executeTask() {
        ExecutorService executor = getExecutor();
        ExecutorCompletionService<R> completionService = new ExecutorCompletionService<>(executor);
        List<? extends Callable<R>> tasks = genTasks();
        taskSize = tasks.size();
        tasks.forEach(completionService::submit);

        // Shutdown lets the submitted tasks run to the end but rejects any new submission, so
        // getExecutor must return an executor that is not already shut down each time executeTask
        // is called.
        executor.shutdown();
        return completionService;
    }

    public int getTaskSize() {
        return taskSize;
    }
}
