/*
 * Holds one field's old value, new value and caption, written to JSON under the short keys "o",
 * "n" and "c", while the field name and the owning EntityModifyInfo stay out of JSON. toString
 * turns the pair into a localized change line, and it picks the form from the owning entity's
 * flag: "+" gives an added-value line, "-" gives a deletion line, and any other flag or no entity
 * gives an old-to-new line. It returns an empty string when the two values print the same.
 */
package kd.bos.mc.mode;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * 字段修改信息<br>
 * 1.{@code oldValue == newValue} 说明未发生修改; <br>
 * 2.{@code oldValue != newValue} 说明已修改; <br>
 */
public class FieldModifyInfo implements Serializable {
    /**
     * Short JSON keys keep serialized change logs compact. They are public so other code can read
     * the same keys.
     */
    public static final String key_oldValue = "o";
    public static final String key_newValue = "n";
    public static final String key_caption  = "c";

    /**
     * Resource keys passed to ResManager.loadKDString, which looks them up under the
     * BOS_MSERVICE_LOG_API project and falls back to the Chinese text given with them.
     */
    private static final String FIELD_MODIFY_INFO_0 = "FieldModifyInfo_0";
    private static final String FIELD_MODIFY_INFO_1 = "FieldModifyInfo_1";
    private static final String FIELD_MODIFY_INFO_2 = "FieldModifyInfo_2";
    private static final String FIELD_MODIFY_INFO_3 = "FieldModifyInfo_3";
    private static final String BOS_MSERVICE_LOG_API = "bos-mservice-log-api";

    //旧值
    @JsonProperty(key_oldValue)
    private Object oldValue;
    //新值
    @JsonProperty(key_newValue)
    private Object newValue;

    @JsonProperty(key_caption)
    private String caption;

    @JsonIgnore
    private String fieldName;

    /**
     * Link to the owning entity. It is never written to JSON, and toString reads its flag to
     * choose the message form.
     */
    @JsonBackReference("ef")
    @JsonIgnore
    private EntityModifyInfo entity;

    public FieldModifyInfo() {
    }

    /**
     * Leaves fieldName and entity null. Until setEntity is called, toString uses the old-to-new
     * form.
     */
    public FieldModifyInfo(Object oldValue, Object newValue, String caption) {
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.caption = caption;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }

    @JsonIgnore
    public EntityModifyInfo getEntity() {
        return entity;
    }

    @JsonIgnore
    public void setEntity(EntityModifyInfo entity) {
        this.entity = entity;
    }

    @JsonIgnore
    public String getCaption() {
        return caption;
    }

    @JsonIgnore
    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public String toString() {
        // A null caption prints as an empty bracket "[]" instead of "[null]".
        String caption = getCaption();
        if (null == caption) {
            caption = "";
        }
        // Values are compared and printed in their String.valueOf form, and null becomes "<空>". So
        // old Integer 5 and new String "5" count as unchanged, and so do two nulls.
        String oldValue = null == getOldValue() ? null : String.valueOf(getOldValue());
        if (null == oldValue) {
            oldValue = "<空>";
        }
        String newValue = null == getNewValue() ? null : String.valueOf(getNewValue());
        if (null == newValue) {
            newValue = "<空>";
        }

        // With no owning entity the flag stays "", which falls through to the old-to-new branch.
        String flag = "";
        EntityModifyInfo entity = getEntity();
        if (null != entity) {
            flag = entity.getFlag();
        }

        if ("+".equals(flag)) {//实体新增
            //实体字段新增，从空（oldValue）变成 newValue
            return String.format("[%s]%s \"%s\"",
                    caption,
                    ResManager.loadKDString("新增值为", FIELD_MODIFY_INFO_2, BOS_MSERVICE_LOG_API),
                    newValue);
        } else if ("-".equals(flag)) {//实体删除
            //实体字段删除
            return ResManager.loadKDString("删除", FIELD_MODIFY_INFO_3, BOS_MSERVICE_LOG_API);
        } else {//实体修改
            //实体字段属性修改，从旧值（oldValue）更新为新值（newValue）
            if (newValue.equals(oldValue)) {
                // An unchanged field yields "", so callers can drop it from the log.
                return "";
            }
            // For example, caption "Name", old null and new "A" give [Name] 从"<空>" 更新为 "A".
            return String.format("[%s] %s\"%s\"%s\"%s\"",
                    caption,
                    ResManager.loadKDString("从", FIELD_MODIFY_INFO_0, BOS_MSERVICE_LOG_API),
                    oldValue,
                    ResManager.loadKDString(" 更新为 ", FIELD_MODIFY_INFO_1, BOS_MSERVICE_LOG_API),
                    newValue);
        }
    }
}
