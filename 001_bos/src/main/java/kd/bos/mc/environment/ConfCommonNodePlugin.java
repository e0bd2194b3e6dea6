/*
 * Form plugin for the dialog that adds or edits a common configuration node. A new node is
 * prefilled with the parent id passed by the opening page and with fixed defaults. On save,
 * beforeDoOperation checks the number, the depth and uniqueness under the parent, then fills name,
 * path and timestamps. After a successful save, the node is handed back to the opening page and
 * the dialog closes.
 */
package kd.bos.mc.environment;

import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mc.service.CommonConfService;
import kd.bos.util.StringUtils;

/**
 * @describe 公共配置项节点弹框(新增/修改节点)，保存后将节点交回公共配置页面
 */
public class ConfCommonNodePlugin extends AbstractBasePlugIn {
    private static final String PARAM_PARENT_ID = "parentId";
    private static final String OP_SAVE = "save";

    @Override
    public void afterCreateNewData(EventObject e) {
        // 新增节点：父节点取自页面参数，节点不是叶子，无值
        String parentId = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_PARENT_ID);
        this.getModel().setValue("parent", parentId);
        this.getModel().setValue("isleaf", Boolean.FALSE);
        this.getModel().setValue("value", StringUtils.getEmpty());
        this.getModel().setValue("inheritnature", "2");
        this.getModel().setValue("status", "C");
        this.getModel().setValue("enable", "1");
        // Clears the changed flag so the prefilled defaults alone do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate) args.getSource();
        if (!OP_SAVE.equals(op.getOperateKey())) {
            return;
        }
        DynamicObject node = this.getModel().getDataEntity();
        // The trimmed number is checked and later written back, so surrounding spaces are not
        // stored.
        String number = node.getString("number").trim();
        String parentId = node.getString("parent");
        if (StringUtils.isEmpty(number)) {
            this.getView().showTipNotification("编码不能为空，请检查");
            args.setCancel(true);
            return;
        }
        // Rejects the save when CommonConfService.getLevel puts the parent at MAX_NODE_LEVEL or
        // deeper.
        if (CommonConfService.getLevel(parentId) >= CommonConfService.MAX_NODE_LEVEL) {
            this.getView().showTipNotification(String.format("节点层级不能超过%s层", CommonConfService.MAX_NODE_LEVEL));
            args.setCancel(true);
            return;
        }
        // 同一父节点下编码唯一
        long selfId = node.getLong("id");
        long sameId = CommonConfService.getIdByParentAndNumber(parentId, number);
        // A match of 0 means no node was found, and a match equal to selfId is the node being
        // edited; a non-null result from getOtherSame also blocks the save.
        if ((sameId != 0L && sameId != selfId) || Objects.nonNull(CommonConfService.getOtherSame(number, false, selfId, parentId))) {
            this.getView().showTipNotification(String.format("编码[%s]在该节点下已存在，请检查", number));
            args.setCancel(true);
            return;
        }
        // parentId must be a numeric id string here, or parseLong throws.
        DynamicObject parent = CommonConfService.getNode(Long.parseLong(parentId));
        Date now = new Date();
        node.set("number", number);
        if (StringUtils.isEmpty(node.getString("name"))) {
            node.set("name", number);
        }
        // With a parent whose path is "/a" and number is "b", the node's path becomes "/a/b".
        node.set("path", parent.getString("path") + "/" + parent.getString("number"));
        // Creation time is set only on the first save; modification time is set on every save.
        if (Objects.isNull(node.get("createtime"))) {
            node.set("createtime", now);
        }
        node.set("modifytime", now);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only a successful save returns data, so after a failed save the dialog stays open.
        if (!OP_SAVE.equals(args.getOperateKey()) || !args.getOperationResult().isSuccess()) {
            return;
        }
        // 将保存后的节点交回公共配置页面
        this.getView().returnDataToParent(this.getModel().getDataEntity());
        this.getView().close();
    }
}
