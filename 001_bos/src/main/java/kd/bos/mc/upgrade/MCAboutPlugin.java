package kd.bos.mc.upgrade;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang.time.DateFormatUtils;

/* MC关于页面 */
public class MCAboutPlugin extends AbstractFormPlugin implements ClickListener {
    private static final String BUTTON_UPDATE = "update";

    private static final String FIELD_PRODUCT_NAME = "productname";
    private static final String FIELD_DM_VER = "dmver";

    private static final String FORM_MC_SELF_UPDATE = "mc_self_update";
    private static final String FSP_PARAM_PAGE_ID = "pageId";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the update button is registered here, so click is reached for that key alone.
        addClickListeners(new String[]{BUTTON_UPDATE});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast relies on every registered click source being a Button.
        Button btn = (Button) evt.getSource();
        String key = btn.getKey();
        if (BUTTON_UPDATE.equals(key)) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(FORM_MC_SELF_UPDATE);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // Without this id the opened form cannot find this view to refresh it after an
            // upgrade.
            fsp.setCustomParam(FSP_PARAM_PAGE_ID, this.getView().getPageId());
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        this.showAboutInfo();
        // The year is recomputed on every bind as four digits of the current server year.
        String year = DateFormatUtils.format(System.currentTimeMillis(), "yyyy");
        Label label = (Label) this.getControl("labelap");
        label.setText(String.format("示例科技有限公司 版权所有©1993-%s", new Object[]{year}));
    }

    /* 显示关于页面 */
    private void showAboutInfo() {
        this.getModel().setValue(FIELD_PRODUCT_NAME, "示例苍穹管理中心");
        this.getModel().setValue(FIELD_DM_VER, "数据中心版本：" + MCVersionUtils.getDmVersion());
    }
}
