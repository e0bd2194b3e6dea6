/*
 * Per-thread holder for the state of one upgrade run: the update id, the target environment, the
 * patch info and the step map keyed by string. Each thread lazily gets its own instance through
 * get(). The static block registers a thread life cycle listener that clears the thread's slot
 * when the thread ends, and remove() does the same on demand, so a reused thread does not carry
 * one run's context into the next. Callers set the fields before step code reads them through
 * get().
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Map;

import kd.bos.mc.mode.Environment;
import kd.bos.thread.ThreadLifeCycleListener;
import kd.bos.thread.ThreadLifeCycleManager;

public class MainUpgradeContext implements Serializable {

    private static final long serialVersionUID = 7910287474229090053L;

    /**
     * 保存上下文数据
     */
    private static final ThreadLocal<MainUpgradeContext> TL_MAIN_UPGRADE_CONTEXT = ThreadLocal.withInitial(MainUpgradeContext::new);

    private long updateId;

    private Environment environment;

    private PatchInfo patchInfo;

    private Map<String,JSONObject> allSteps;

    static {
        ThreadLifeCycleManager.addListener(new ThreadLifeCycleListener() {
            public void start() {

            }

            public void end() {
                TL_MAIN_UPGRADE_CONTEXT.remove();
            }
        });
    }

    public static MainUpgradeContext get() {
        return TL_MAIN_UPGRADE_CONTEXT.get();
    }

    public static void remove() {
        TL_MAIN_UPGRADE_CONTEXT.remove();
    }

    public void setAllSteps(Map<String,JSONObject> allSteps){
        this.allSteps = allSteps;
    }

    public Map<String,JSONObject> allSteps(){
        return allSteps;
    }

    public long updateId() {
        return updateId;
    }

    public void setUpdateId(long updateId) {
        this.updateId = updateId;
    }

    public Environment environment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public PatchInfo patchInfo() {
        return patchInfo;
    }

    public void setPatchInfo(PatchInfo patchInfo) {
        this.patchInfo = patchInfo;
    }

    /**
     * Private, so instances come only from the thread-local supplier.
     */
    private MainUpgradeContext() {
    }
}
