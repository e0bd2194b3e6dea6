/*
 * Serializable record of a database-creation task for one data center, carrying ids, an execution
 * status and timestamps through plain getters and setters.
 */
package kd.bos.mc.mode;

import java.io.Serializable;
import java.util.Date;

/**
 * 数据中心建库任务(mc_database_task_entity)，经MQ发送给建库服务
 */
public class DataBaseTask implements Serializable {

    /**
     * A fixed version id keeps serialized tasks readable across builds of this class, as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    private long id;
    /**
     * Id of the data center whose databases the task creates.
     */
    private long dataCenterId;
    // 执行状态，0：未执行
    private String status;
    private Date createTime;
    private Date modifyTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(long dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
