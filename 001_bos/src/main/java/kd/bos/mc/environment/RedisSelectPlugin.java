/*
 * This form copies three record selections, under the keys ALGO, CACHE and SESSION, between itself
 * and the form that opened it. Before binding, it fills its own fields from the parent's fields of
 * the same keys, so it opens showing the parent's current choices. On confirm, it hands the three
 * values back to the parent as return data and closes.
 */
package kd.bos.mc.environment;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class RedisSelectPlugin extends AbstractFormPlugin {

    /**
     * These keys name fields both on this form and on the parent form's model, so both forms need
     * fields with these exact keys.
     */
    private static final String ALGO = "redisalgo";
    private static final String CACHE = "rediscache";
    private static final String SESSION = "redissession";

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    public void beforeBindData(EventObject e) {
        // With no parent view, the three fields keep their default values.
        IFormView parentView = this.getView().getParentView();
        if(Objects.nonNull(parentView)) {
            this.getModel().setValue(ALGO, parentView.getModel().getValue(ALGO));
            this.getModel().setValue(CACHE, parentView.getModel().getValue(CACHE));
            this.getModel().setValue(SESSION, parentView.getModel().getValue(SESSION));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("bar_confirm".equals(evt.getItemKey())) {
            // The map is sized for exactly the three entries put below, and each entry keeps its
            // field key so the parent can read it back.
            Map<String, Object> returnData = new HashMap<>(3);
            DynamicObject redisAlgo = (DynamicObject) this.getModel().getValue(ALGO);
            DynamicObject redisCache = (DynamicObject) this.getModel().getValue(CACHE);
            DynamicObject redisSession = (DynamicObject) this.getModel().getValue(SESSION);
            returnData.put(ALGO, redisAlgo);
            returnData.put(CACHE, redisCache);
            returnData.put(SESSION, redisSession);
            IFormView view = this.getView();
            IFormView parentView = view.getParentView();
            // Without a parent the selection is discarded, but the view still closes.
            if (Objects.nonNull(parentView)) {
                parentView.setReturnData(returnData);
                view.sendFormAction(parentView);
            }
            view.close();
        }
    }
}
