/*
 * Describes a kind of patch by a numeric code and a display name, plus a root-node sign and the
 * list of selected patch identifiers. Five shared instances with codes 1 to 5 cover whole,
 * per-application, urgent, language and SP patches. Every field has a setter, so changing one of
 * those instances changes it for every caller.
 */
package kd.bos.mc.common.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 补丁类型
 */
public class PatchType implements Serializable {

    private static final long serialVersionUID = 280712629557162516L;

    /**
     * Leaves code at 0 and name, rootSign and selectPatches null, unlike the two-argument
     * constructor.
     */
    public PatchType() {
    }

    /**
     * Starts rootSign as an empty string and selectPatches as an empty list, so neither is null
     * for the predefined instances.
     */
    public PatchType(int code, String name) {
        this.code = code;
        this.name = name;
        this.rootSign = "";
        this.selectPatches = new ArrayList<>(0);
    }

    /**
     * 全量升级
     */
    public static final PatchType WHOLE = new PatchType(1, "全量补丁");
    /**
     * 分应用升级
     */
    public static final PatchType STEP = new PatchType(2,"分应用补丁");

    /**
     * 紧急升级
     */
    public static final PatchType URGENCY = new PatchType(3, "紧急补丁");

    /**
     * 多语言升级
     */
    public static final PatchType LANG = new PatchType(4, "多语言补丁");

    /**
     * SP补丁
     */
    public static final PatchType SP = new PatchType(5, "SP补丁");

    /**
     * 类型编号
     */
    private int code;

    /**
     * 类型名字
     */
    private String name;

    /**
     * 根结点标志
     */
    private String rootSign;

    /**
     * 选择的补丁
     */
    private List<String> selectPatches;


    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRootSign() {
        return rootSign;
    }

    public void setRootSign(String rootSign) {
        this.rootSign = rootSign;
    }

    /**
     * Returns the stored list itself, so adding to it changes this patch type, including a shared
     * instance.
     */
    public List<String> getSelectPatches() {
        return selectPatches;
    }

    public void setSelectPatches(List<String> selectPatches) {
        this.selectPatches = selectPatches;
    }
}
