/*
 * Contract for an upgrade wizard page; only initialize and getCurrentTab are required, other hooks
 * default to doing nothing and the neighbouring tab names to empty strings.
 */
package kd.bos.mc.upgrade.flow.service;

import kd.bos.form.IFormView;

public interface IUpgradeFlow {

    // view初始化
    void initialize(IFormView view, String pageId);

    // 上一步，退回到上一页
    default void previous(){}

    // 下一步，跳转到下一页
    default void next(){}

    // 需要子页面实现的各种操作按钮
    default void customOp(String op){}

    // 关闭view，移除某些view上所需要的参数值
    default void removeParams(){}

    default void addParams(){}

    //IMC中实际页面的tab名称
    default String getPreviousTab(){return "";}

    default String getNextTab(){return "";}

    String getCurrentTab();
}
