/*
 * Pairs a child step with its JSON content. Both references are fixed, but the JSON object is
 * handed out as is, so callers can change its contents.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSONObject;

public class StepProgressRecord {

    private final ChildStep childStep;
    private final JSONObject stepContent;

    public StepProgressRecord(ChildStep childStep, JSONObject stepContent) {
        this.childStep = childStep;
        this.stepContent = stepContent;
    }

    public JSONObject stepContent() {
        return stepContent;
    }

    public ChildStep childStep() {
        return childStep;
    }

}
