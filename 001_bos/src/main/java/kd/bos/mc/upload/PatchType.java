/*
 * Lists the kinds of patch package an upload can carry, with helpers that group the split kinds
 * and the kinds allowed in the gray warehouse.
 */
package kd.bos.mc.upload;

public enum PatchType {

    ERROR,
    /**
     * 普通补丁
     */
    NORMAL,
    /**
     * 第三方补丁
     */
    THIRD,
    /**
     * 多语言补丁
     */
    LANG,
    /**
     * 整包拆分补丁
     */
    WHOLE_SEP,
    /**
     * 单包拆分补丁
     */
    SINGLE_SEP,
    /**
     * 紧急拆分补丁
     */
    EMERGENCY_SEP,
    /**
     * 多语言拆分补丁
     */
    LANG_SEP,

    /**
     * 增量5.0
     */
    WHOLE_SEP_5_0,
    /**
     * 专属分支包
     */
    EXCLUSIVE,
    /**
     * 专属服务包
     */
    SP;

    /**
     * Only single, emergency and language split patches count here; WHOLE_SEP and WHOLE_SEP_5_0
     * both return false.
     */
    public boolean isSepPatch() {
        return this == SINGLE_SEP
                || this == EMERGENCY_SEP
                || this == LANG_SEP;
    }

    public boolean isWholeSepPatch(){
        return this == WHOLE_SEP;
    }

    /**
     * Only NORMAL and THIRD pass; a null argument returns false.
     */
    public static boolean isGraySupportedType(PatchType patchType) {
        return patchType == THIRD || patchType == NORMAL;
    }



}
