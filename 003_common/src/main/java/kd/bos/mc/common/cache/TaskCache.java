/*
 * Keeps the state of one task in a page cache as string values under five keys: a start flag, a
 * finish flag, a progress number, a progress description and returned data. Setters write those
 * strings, getters read them back with defaults for blank values, and clearCache removes all five
 * so a new run starts from empty.
 */
package kd.bos.mc.common.cache;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;

import static kd.bos.mc.common.constant.ValidateParamConst.CACHE_IS_FINISHED;
import static kd.bos.mc.common.constant.ValidateParamConst.CACHE_IS_START;
import static kd.bos.mc.common.constant.ValidateParamConst.CACHE_PROGRESS;
import static kd.bos.mc.common.constant.ValidateParamConst.CACHE_PROGRESS_DESC;
import static kd.bos.mc.common.constant.ValidateParamConst.CACHE_RETURN_DATA;

public class TaskCache {
    /**
     * Afterwards isStart and isFinished return false and getProgress returns 0 until new values
     * are put.
     */
    public static void clearCache(IPageCache cache) {
        cache.remove(CACHE_PROGRESS);
        cache.remove(CACHE_PROGRESS_DESC);
        cache.remove(CACHE_RETURN_DATA);
        cache.remove(CACHE_IS_START);
        cache.remove(CACHE_IS_FINISHED);
    }

    /**
     * Stores the text "true"; no method here writes false, so only clearCache turns the flag off
     * again.
     */
    public static void setStart(IPageCache cache) {
        cache.put(CACHE_IS_START,"true");
    }
    public static void setFinished(IPageCache cache) {
        cache.put(CACHE_IS_FINISHED,"true");
    }

    public static void setProgress(IPageCache cache, String progress) {
        cache.put(CACHE_PROGRESS,progress);
    }

    public static void setProgressDesc(IPageCache cache, String desc) {
        cache.put(CACHE_PROGRESS_DESC,desc);
    }

    public static void setReturnData(IPageCache cache, String returnData) {
        cache.put(CACHE_RETURN_DATA,returnData);
    }

    /**
     * Blank means false; otherwise parseBoolean yields true only for "true" in any letter case, so
     * "yes" or "1" read as false.
     */
    public static boolean isStart(IPageCache cache){
        String isStart = cache.get(CACHE_IS_START);
        if (StringUtils.isBlank(isStart)){
            return false;
        }
        return Boolean.parseBoolean(isStart);
    }

    public static boolean isFinished(IPageCache cache){
        String isFinished = cache.get(CACHE_IS_FINISHED);
        if (StringUtils.isBlank(isFinished)){
            return false;
        }
        return Boolean.parseBoolean(isFinished);
    }

    /**
     * Blank gives 0, and "45" gives 45, while "45%" or "45.5" makes Integer.parseInt throw
     * NumberFormatException, so setProgress must be given whole-number text.
     */
    public static int getProgress(IPageCache cache){
        int progress = 0;
        String percent = cache.get(CACHE_PROGRESS);
        if (StringUtils.isNotBlank(percent)){
            progress = Integer.parseInt(percent);
        }
        return progress;
    }

    public static String getProgressDesc(IPageCache cache){
        return cache.get(CACHE_PROGRESS_DESC);
    }

    public static String getReturnData(IPageCache cache){
        return cache.get(CACHE_RETURN_DATA);
    }
}
