package kd.bos.mc.common.constant;

/**
 * 页面按钮常量
 */
public class OpConst {
    /**
     * 新增
     */
    public static final String OP_NEW = "new";
    /**
     * 修改
     */
    public static final String OP_MODIFY = "modify";
    /**
     * 删除
     */
    public static final String OP_DELETE = "delete";
    /**
     * 保存并新增
     */
    public static final String OP_SAVEANDNEW = "saveandnew";
    /**
     * 保存
     */
    public static final String OP_SAVE = "save";
    /**
     * 提交
     */
    public static final String OP_SUBMIT = "submit";
    /**
     * 提交并新增
     */
    public static final String OP_SUBMITANDNEW = "submitandnew";
    /**
     * 撤销
     */
    public static final String OP_UNSUBMIT = "unsubmit";
    /**
     * 审核
     */
    public static final String OP_AUDIT = "audit";
    /**
     * 反审核
     */
    public static final String OP_UNAUDIT = "unaudit";
    /**
     * 查看
     */
    public static final String OP_VIEW = "view";
    /**
     * 启用
     */
    public static final String OP_ENABLE = "enable";
    /**
     * 禁用
     */
    public static final String OP_DISABLE = "disable";
    /**
     * 刷新
     */
    public static final String OP_REFRESH = "refresh";
    /**
     * 关闭
     */
    public static final String OP_CLOSE = "close";
    /**
     * 复制
     */
    public static final String OP_COPY = "copy";
    /**
     * 上一条
     */
    public static final String OP_PREVIOUS = "previous";
    /**
     * 下一条
     */
    public static final String OP_NEXT = "next";
    /**
     * 重置
     */
    public static final String OP_RESET = "reset";
    /**
     * 创建升级集群
     */
    public static final String OP_UPGRADE = "upgrade";

    /**
     * 创建灰度升级集群
     */
    public static final String OP_GRAY_UPGRADE = "grayupgrade";

    /**
     * 从备份切换
     */
    public static final String OP_BG_CLUSTER_TOGGLE = "bgclustertoggle";
    /**
     * 详情
     */
    public static final String OP_DETAIL = "detail";

    /**
     * 校验
     */
    public static final String OP_VALIDATE = "validate";

    /**
     * 导出
     */
    public static final String OP_EXPORT = "export";
}
