/*
 * Fills the "entry" grid with upgrade steps taken from the "updateSteps" parameter and sets the
 * detail hyperlink to a log page for the current update id and process code.
 */
package kd.bos.mc.upgrade.flow.form;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.control.Hyperlink;
import kd.bos.mc.upgrade.UpgradeStatus;
import kd.bos.mc.utils.CommonUtils;

/**
 * 升级步骤表单插件
 *
 */
public class UpgradeStepsFormPlugin extends UpgradeAbstractFormPlugin {

    @Override
    public void initialize(Map<String, Object> customParams) {
        // The grid is cleared first, so missing or empty steps leave it empty.
        DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("entry");
        entryEntities.clear();

        JSONObject steps = (JSONObject) customParams.getOrDefault("updateSteps", null);
        if (steps == null || steps.isEmpty()) {
            return;
        }

        List<DynamicObject> entities = new ArrayList<>(steps.size());
        DynamicObjectType type = entryEntities.getDynamicObjectType();
        // Each key is a step number, and its value is a JSONObject holding seq, name, costTime and
        // state; the time is formatted by CommonUtils and the state is turned into a description
        // by UpgradeStatus.
        for (Map.Entry<String, Object> entry : steps.entrySet()) {
            String number = entry.getKey();
            JSONObject detail = (JSONObject) entry.getValue();
            DynamicObject entryEntity = new DynamicObject(type);
            entryEntity.set("seq", detail.getIntValue("seq"));
            entryEntity.set("number", number);
            entryEntity.set("item", detail.getString("name"));
            long costTime = detail.getLongValue("costTime");
            entryEntity.set("costtime", CommonUtils.formatTime(costTime));
            entryEntity.set("result", UpgradeStatus.getDescription(detail.getString("state")));
            entities.add(entryEntity);
        }
        // Sorting by seq puts the rows in step order, whatever order the JSON object yields its
        // keys in.
        List<DynamicObject> list = entities.stream().sorted(Comparator.comparing(x -> x.getInt("seq"))).collect(Collectors.toList());
        entryEntities.addAll(list);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        long updateId = (long) this.getModel().getValue("updateid");
        String processCode = (String) this.getModel().getValue("code");
        // Builds a relative link; for example, update id 42 and code "P1" give
        // "mcLogDetail.html?updateId=42&processCode=P1".
        String url = String.format("mcLogDetail.html?updateId=%s&processCode=%s", updateId, processCode);
        Hyperlink link = this.getControl("link_detail");
        link.setUrl(url);
    }
}
