/*
 * Turns a card of eight clickable panels into shortcuts that open management lists and settings
 * forms as tabs of the main page. initialize captures the main view and its page cache, and every
 * later open depends on both. registerListener routes the panel clicks to click, which maps each
 * panel key to a form id. An open first looks up a page id remembered in the main view's cache
 * and, if that page is still alive, only switches to its tab; otherwise it opens a new tab and
 * records the page id so the next click reuses it.
 */
package kd.bos.mc.card;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mc.utils.UserUtils;
import kd.bos.util.StringUtils;

public class QuickLaunchCardPlugin extends AbstractFormPlugin {
    /**
     * Set once in initialize and used by every open to reach the tab control and the pages it
     * already holds.
     */
    private IFormView mainView;
    /**
     * Belongs to the main view rather than this card, so a page recorded here is found again under
     * the key "Form-" plus the form id. When it is null, nothing is remembered and every click
     * opens a new tab.
     */
    private IPageCache mainPageCache;

    @Override
    public void initialize() {
        // Throws NullPointerException when the card is not hosted inside a main view, because
        // every click handler below depends on it.
        Objects.requireNonNull(this.getView().getMainView(), "mainView 为空");
        mainView = this.getView().getMainView();
        this.mainPageCache = mainView.getService(IPageCache.class);
    }

    @Override
    public void registerListener(EventObject e) {
        Container clusterPanel = this.getControl("clusterpanel");
        // A panel must be registered here or its clicks never reach click(), and the key that
        // click() switches on is the one passed to getControl.
        clusterPanel.addClickListener(this);

        Container mcsettingpanel = this.getControl("mcsettingpanel");
        mcsettingpanel.addClickListener(this);

        Container dbroutepanel = this.getControl("dbroutepanel");
        dbroutepanel.addClickListener(this);

        Container routetypepanel = this.getControl("routetypepanel");
        routetypepanel.addClickListener(this);

        Container publicsettingpanel = this.getControl("publicsettingpanel");
        publicsettingpanel.addClickListener(this);

        Container machinepanel = this.getControl("machinepanel");
        machinepanel.addClickListener(this);

        Container dbinfopanel = this.getControl("dbinfopanel");
        dbinfopanel.addClickListener(this);

        Container tenantpanel = this.getControl("tenantpanel");
        tenantpanel.addClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Only the public settings panel is restricted; the other seven panels stay visible to
        // every user.
        if (!UserUtils.isAdmin()) {
            this.getView().setVisible(Boolean.FALSE, "publicsettingpanel");
        }
    }

    @Override
    public void click(EventObject e) {
        String key = ((Control) e.getSource()).getKey();
        // Six panels open entity lists through openFormList and two open single forms through
        // openForm; a key not listed here is ignored.
        switch (key) {
            case "clusterpanel":
                openFormList("mc_environment_entity");
                break;
            case "tenantpanel":
                openFormList("mc_tenants");
                break;
            case "dbroutepanel":
                openFormList("routekey_entity");
                break;
            case "routetypepanel":
                openFormList("mc_dbkey_entity");
                break;
            case "machinepanel":
                openFormList("mc_machine_entity");
                break;
            case "dbinfopanel":
                openFormList("mc_dbconnection_entity");
                break;
            case "publicsettingpanel":
                openForm("common_conf");
                break;
            case "mcsettingpanel":
                openForm("mc_selfconf");
                break;
        }
    }

    /**
     * The cached page id must be non-empty, and the main view must still hold a view for it,
     * because a tab the user closed leaves its id in the cache. Only then is the existing tab
     * activated. In every other case a new tab is shown.
     */
    private void openForm(String formId) {
        String pageId = getPageIdFromCache(formId);
        Tab tab = mainView.getControl("_submaintab_");
        if (StringUtils.isNotEmpty(pageId)) {
            IFormView view = mainView.getView(pageId);
            if (Objects.nonNull(view)) {
                tab.activeTab(pageId);
                // Sends the main view's pending actions, including the tab activation, so the
                // client switches to the existing tab.
                getView().sendFormAction(mainView);
                return;
            }
        }
        showFormView(formId);
    }

    private void showFormView(String formId) {
        this.showFormView(formId, ShowType.MainNewTabPage);
    }

    private void showFormView(String formId, ShowType showType) {
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId(formId);
        lsp.getOpenStyle().setShowType(showType);
        // The page id is the form id, a colon and the main page id, for example "common_conf:"
        // followed by the main page id. The same form therefore gets the same id within one main
        // page.
        String pageId = formId + ':' + this.getView().getMainView().getPageId();
        lsp.setPageId(pageId);
        getView().showForm(lsp);
        // Recorded after showForm so the next click on the same panel finds this page through
        // openForm.
        setPageIdToCache(formId, pageId);
    }

    /**
     * Same reuse check as openForm, but it falls back to a list view instead of a single form.
     */
    private void openFormList(String formId) {
        String pageId = getPageIdFromCache(formId);
        Tab tab = mainView.getControl("_submaintab_");
        if (StringUtils.isNotEmpty(pageId)) {
            IFormView view = mainView.getView(pageId);
            if (Objects.nonNull(view)) {
                tab.activeTab(pageId);
                getView().sendFormAction(mainView);
                return;
            }
        }
        showFormList(formId);
    }

    private void showFormList(String formId) {
        // Same page id scheme as showFormView, so lists and forms share one set of cache keys
        // built from the form id.
        String pageId = formId + ':' + this.getView().getMainView().getPageId();
        ListShowParameter lsp = new ListShowParameter();
        // The form id is given as the bill form id, so the list shows records of that entity in a
        // new tab of the main page.
        lsp.setBillFormId(formId);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setPageId(pageId);
        getView().showForm(lsp);
        setPageIdToCache(formId, pageId);
    }

    private String getPageIdFromCache(String formId) {
        // Returns null when the main page has no cache service, and the caller treats that like a
        // miss.
        return Objects.isNull(this.mainPageCache) ? null : this.mainPageCache.get("Form-" + formId);
    }

    private void setPageIdToCache(String formId, String pageId) {
        if (Objects.nonNull(this.mainPageCache)) {
            this.mainPageCache.put("Form-" + formId, pageId);
        }
    }
}
