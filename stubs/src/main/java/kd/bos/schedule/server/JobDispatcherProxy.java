// Stand-in for the Cosmic host's JobDispatcherProxy: keeps jobs and plans in process and runs each enabled plan's
// job (an AbstractTask) at the plan's start time, as the job's run-by user.
package kd.bos.schedule.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.thread.ThreadLifeCycleManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobDispatcherProxy {

    private static final Logger LOG = LoggerFactory.getLogger(JobDispatcherProxy.class);
    private static final Map<String, JobInfo> JOBS = new ConcurrentHashMap<>();
    private static final Map<String, RequestContext> JOB_CONTEXTS = new ConcurrentHashMap<>();
    private static final Map<String, ScheduledFuture<?>> PLANS = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "host-schedule");
        t.setDaemon(true);
        return t;
    });

    public String createJob(JobInfo job) {
        String id = UUID.randomUUID().toString();
        RequestContext current = RequestContext.get();
        RequestContext rc = current == null ? new RequestContext() : current.copy();
        rc.setUserId(String.valueOf(job.getRunByUserId()));
        rc.setClient("Schedule");
        JOBS.put(id, job);
        JOB_CONTEXTS.put(id, rc);
        return id;
    }

    /**
     * The stub schedules a plan just once, at its start time, and never reads its repeat mode or
     * end time, unlike the host's scheduler, which repeats a plan by its repeat mode. A plan that
     * is not enabled when it is created is never scheduled here.
     */
    public String createPlan(PlanInfo plan) {
        String id = UUID.randomUUID().toString();
        if (plan.isEnable()) {
            long delay = Math.max(0, plan.getStartTime().getTimeInMillis() - System.currentTimeMillis());
            String jobId = plan.getJobId();
            PLANS.put(id, SCHEDULER.schedule(ThreadLifeCycleManager.wrapRunnable(() -> run(id, jobId)),
                    delay, TimeUnit.MILLISECONDS));
        }
        return id;
    }

    public void deletePlan(String planId) {
        if (planId == null) {
            return;
        }
        ScheduledFuture<?> future = PLANS.remove(planId);
        if (future != null) {
            future.cancel(false);
        }
    }

    public void deleteJob(String jobId) {
        if (jobId != null) {
            JOBS.remove(jobId);
            JOB_CONTEXTS.remove(jobId);
        }
    }

    private static void run(String planId, String jobId) {
        PLANS.remove(planId);
        JobInfo job = JOBS.get(jobId);
        if (job == null || !job.isEnable()) {
            return;
        }
        RequestContext old = RequestContext.get();
        RequestContext.set(JOB_CONTEXTS.get(jobId).copy());
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).newInstance();
            Map<String, Object> params = job.getParams() == null ? new HashMap<>() : new HashMap<>(job.getParams());
            if (job.isRunConcurrently()) {
                task.execute(RequestContext.get(), params);
            } else {
                synchronized (job) {
                    task.execute(RequestContext.get(), params);
                }
            }
        } catch (Exception e) {
            LOG.error("scheduled job {} failed", job.getNumber(), e);
        } finally {
            RequestContext.set(old);
        }
    }
}
