/*
 * First wizard step, for picking patches from one of several tabbed grids. The current inner tab
 * selects a field prefix, and that prefix names the grid and its columns. Going forward needs at
 * least one selected row. addParams then caches the upgrade type and mode, the selected paths and
 * products as JSON arrays, a per-product version and dependency object, and the serialized
 * PatchType. The option step later reads these entries to check dependencies.
 */
package kd.bos.mc.upgrade.flow.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.mc.common.entity.PatchType;

/**
 * 第一步：选择补丁
 *
 */
public class UpgradePatchStep extends AbstractStep {

    /**
     * Maps inner tab keys to field prefixes. Any tab key not listed falls back to "whole_".
     */
    private static final Map<String, String> PATCH_PREFIX;

    static {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put("tab_sep_patch", "sep_");
        builder.put("tab_eme_patch", "eme_");
        builder.put("tab_lang_patch", "lang_");
        builder.put("tab_sp_patch", "sp_");
        PATCH_PREFIX = builder.build();
    }

    /**
     * As the first step, it never goes back.
     */
    @Override
    public boolean canPrevious() {
        return false;
    }

    /**
     * Only the grid of the currently shown patch tab is checked. Selections on other tabs do not
     * count.
     */
    @Override
    public boolean canNext() {
        // 获取当前补丁前缀
        String prefix = getPatchPrefix();
        // 获取勾选的补丁
        int[] selectRows = getSelectRows(prefix);
        if (selectRows != null && selectRows.length >= 1) {
            return true;
        }
        this.getParentView().showTipNotification("请选择需要升级的补丁。");
        return false;
    }

    @Override
    public String getNextTab() {
        return "step_option";
    }

    /**
     * 传参: 升级类型、升级模式、已选补丁的路径、产品、产品信息及补丁类型
     */
    @Override
    public void addParams() {
        super.addParams();
        DynamicObject patchEntity = this.getView().getModel().getDataEntity(true);
        // 升级类型
        String upgradeType = patchEntity.getString("upgradetype");
        this.addCustomParam("upgradeType", upgradeType);
        // 升级模式
        String upgradeMode = patchEntity.getString("upgrademode");
        this.addCustomParam("upgradeMode", upgradeMode);
        // 获取当前补丁前缀
        String prefix = getPatchPrefix();
        // 获取勾选的补丁，path
        int[] selectRows = getSelectRows(prefix);

        int length = selectRows.length;
        List<String> paths = new ArrayList<>(length);
        List<String> products = new ArrayList<>(length);
        // 本次选择的补丁的信息
        JSONObject productInfo = new JSONObject(length);

        DynamicObjectCollection entities = patchEntity.getDynamicObjectCollection(prefix + "entity");
        for (int selectRow : selectRows) {
            DynamicObject entity = entities.get(selectRow);
            paths.add(entity.getString(prefix + "path"));
            products.add(entity.getString(prefix + "products"));
            if (!StringUtils.equals(prefix, "whole_")) {
                String number = entity.getString(prefix + "number");
                JSONObject productItem = (JSONObject) productInfo.computeIfAbsent(number, k -> new JSONObject());
                String version = entity.getString(prefix + "version");
                productItem.put("ver", version);
                String depend = entity.getString(prefix + "depends");
                if (StringUtils.isBlank(depend)) {
                    productItem.put("depends", new JSONObject());
                } else {
                    productItem.put("depends", JSON.parseObject(depend));
                }
            }
        }
        // 已选择的补丁路径
        this.addCustomParam("path", JSON.toJSONString(paths));
        this.addCustomParam("product", JSON.toJSONString(products));
        this.addCustomParam("productInfo", JSON.toJSONString(productInfo));
        // 升级补丁类型，供后续判断依赖关系使用
        setPatchType(prefix, products);

    }

    /**
     * Chooses the PatchType and root sign from the prefix. "sep_" keeps an empty root sign, and
     * the whole-package default sets no selected patches. The option step reads the serialized
     * result to decide whether to check dependencies.
     */
    private void setPatchType(String prefix, List<String> products) {
        PatchType patchType;
        String rootSign = "";
        switch (prefix) {
            case "sep_":
                patchType = PatchType.STEP;
                patchType.setSelectPatches(products);
                break;
            case "eme_":
                rootSign = "emergency";
                patchType = PatchType.URGENCY;
                patchType.setSelectPatches(products);
                break;
            case "lang_":
                rootSign = "sepLang";
                patchType = PatchType.LANG;
                patchType.setSelectPatches(products);
                break;
            case "sp_":
                rootSign = "sp";
                patchType = PatchType.SP;
                patchType.setSelectPatches(products);
                break;
            default:
                patchType = PatchType.WHOLE;
                break;
        }
        patchType.setRootSign(rootSign);
        this.addCustomParam("patchType", JSON.toJSONString(patchType));
    }

    /**
     * Reads the inner "tab" of the child page, not the wizard tab on the parent.
     */
    private String getPatchPrefix() {
        Tab patchTab = this.getView().getControl("tab");
        String currentTab = patchTab.getCurrentTab();
        return Optional.ofNullable(PATCH_PREFIX.get(currentTab)).orElse("whole_");
    }

    private int[] getSelectRows(String prefix) {
        EntryGrid entryGrid = this.getView().getControl(prefix + "entity");
        return entryGrid.getSelectRows();
    }

}
