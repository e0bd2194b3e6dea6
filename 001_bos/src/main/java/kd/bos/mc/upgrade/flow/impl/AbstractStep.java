/*
 * Base for the steps of an upgrade wizard. Each step wraps a child page inside a parent form that
 * holds a "tab" control, and it shares the parent's page cache for passing string parameters to
 * later steps. next() runs canNext, then addParams, then switches to getNextTab. previous() runs
 * canPrevious, then removeParams, then switches to getPreviousTab. Subclasses override the checks,
 * parameters and tab keys.
 */
package kd.bos.mc.upgrade.flow.impl;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.upgrade.flow.service.IUpgradeFlow;

import org.slf4j.Logger;

/**
 * 升级步骤基类，实现基本功能
 *
 */
public class AbstractStep implements IUpgradeFlow {

    private static final Logger LOG = LoggerBuilder.getLogger(AbstractStep.class);

    /**
     * Host form that owns the "tab" control. Every tab read and switch goes through it.
     */
    private IFormView parentView;
    /**
     * Child page loaded by initialize. Subclasses read their model and controls from it.
     */
    private IFormView view;
    /**
     * Page-cache service taken from the parent view. addCustomParam and removeCustomParam work on
     * it.
     */
    private IPageCache cache;

    public AbstractStep() {
    }

    public AbstractStep(IFormView parentView, String pageId) {
        this.initialize(parentView, pageId);
    }

    /**
     * parentView must be set first, because both the cache lookup and getCurrentTab in the error
     * log read it. Any Throwable from getView is logged with the current tab and page id, then
     * rethrown as a RuntimeException, so a step whose page fails to load is never built.
     */
    @Override
    public void initialize(IFormView parentView, String pageId) {
        this.parentView = parentView;
        // 初始化PageCache
        this.cache = (IPageCache) getParentView().getService(IPageCache.class);
        try {
            // 创建开发平台页面(实例化)
            view = parentView.getView(pageId);
        } catch (Throwable ex) {
            LOG.error("{} getView({}) error", getCurrentTab(), pageId, ex);
            throw new RuntimeException("页面加载失败");
        }
    }

    /**
     * Parameters are removed before the tab switches. When canPrevious is false, nothing changes.
     */
    @Override
    public void previous() {
        boolean canPrevious = canPrevious();
        if (canPrevious) {
            // 回退前移除本阶段参数
            removeParams();
            String previousTab = getPreviousTab();
            this.activeTab(previousTab);
        }
    }

    /**
     * addParams runs before the switch, so the target tab's step can read the new cache entries.
     * When canNext is false, nothing changes.
     */
    @Override
    public void next() {
        boolean canNext = canNext();
        if (canNext) {
            // 下一阶段传参
            addParams();
            String nextTab = getNextTab();
            activeTab(nextTab);
        }
    }

    /**
     * Runs the operation on the child page, then has the parent send that page's pending form
     * actions.
     */
    @Override
    public void customOp(String opKey) {
        this.getView().invokeOperation(opKey);
        this.getParentView().sendFormAction(this.getView());
    }

    /**
     * Reads the wizard tab on the parent view, not any tab inside the child page.
     */
    @Override
    public String getCurrentTab() {
        Tab tab = this.parentView.getControl("tab");
        return tab.getCurrentTab();
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addCustomParam(String key, String value) {
        this.getPageCache().put(key, value);
    }

    public void removeCustomParam(String key) {
        this.getPageCache().remove(key);
    }

    public IFormView getParentView() {
        return parentView;
    }

    public IFormView getView() {
        return this.view;
    }

    public IPageCache getPageCache() {
        return this.cache;
    }

    /**
     * Both directions are allowed by default. Subclasses override these to add checks or block
     * movement.
     */
    public boolean canPrevious() {
        return true;
    }

    public boolean canNext() {
        return true;
    }

    /**
     * Switches the parent's "tab" control to the given page key.
     */
    public void activeTab(String activeTab) {
        Tab tab = this.parentView.getControl("tab");
        tab.activeTab(activeTab);
    }

}
