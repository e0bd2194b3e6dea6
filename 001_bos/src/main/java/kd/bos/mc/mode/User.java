/*
 * Copies a management-centre user out of a DynamicObject into read-only fields once, at
 * construction.
 */
package kd.bos.mc.mode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 云管理中心用户(mc_user)
 */
public class User {

    private final long id;
    // 用户名
    private final String name;
    // 姓名
    private final String trueName;
    private final String phone;

    public User(DynamicObject user) {
        this.id = user.getLong("id");
        // The login name comes from the record's number property and trueName from its name
        // property, so the meaning of name differs between this class and the record.
        this.name = user.getString("number");
        this.trueName = user.getString("name");
        this.phone = user.getString("phone");
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTrueName() {
        return trueName;
    }

    public String getPhone() {
        return phone;
    }
}
