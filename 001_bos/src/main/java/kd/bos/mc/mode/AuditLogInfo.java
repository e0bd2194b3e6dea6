/*
 * Holds one audit log record for a bill: who ran which operation and when, the bill and business
 * object it touched, and the changed fields and content. It is Serializable, and all members are
 * plain accessors except setModifycontent, which normalizes and caps the text.
 */
package kd.bos.mc.mode;

import java.io.Serializable;
import java.util.Date;

/**
 * 单据审核日志
 *
 */
public class AuditLogInfo implements Serializable{
    /**
     * A fixed serialVersionUID keeps serialized instances readable while the field set stays
     * compatible.
     */
    private static final long serialVersionUID = 2856241859848476234L;
    /**
     * A boxed Long, so the id stays null until it is assigned.
     */
    private Long id;
    /**
     * 用户ID
     **/
    private String userid;
    /**
     * 操作名称（调整子系统级别开关）
     **/
    private String opname;
    /**
     * 操作描述（将调整子系统级别开关状态：开，要求开改关）
     **/
    private String opdesc;
    /**
     * 操作时间
     **/
    private Date opdate;
    /**
     * 单据编号
     **/
    private String modifybillno;
    /**
     * 业务对象名称
     **/
    private String bizobjname;
    /**
     * 单据ID
     **/
    private String modifybillid;
    /**
     * 需要记录的内容
     **/
    private String modifycontent;
    /**
     * 记录内容的具体标签（描述变更的具体内容项）
     **/
    private String modifycontentTag;
    /**
     * 修改的字段
     **/
    private String modifyfields;
    /**
     * 终端类型
     **/
    private String clienttype;
    /**
     * 实体编码
     **/
    private String bizobjnumber;


    /**
     * Leaves every field null.
     */
    public AuditLogInfo() {
    }
    /**
     * Sets only the bill id and entity number; all other fields stay null.
     */
    public AuditLogInfo(String modifybillid,String bizobjnumber) {
        this.modifybillid = modifybillid;
        this.bizobjnumber = bizobjnumber;
    }

    /**
     * This constructor assigns modifycontent directly, so its text is not normalized or capped as
     * in setModifycontent.
     */
    public AuditLogInfo(Long id, String userid, String opname, String opdesc, Date opdate, 
            String modifybillno, String bizobjname, String modifybillid, 
            String modifycontent, String modifycontentTag, String modifyfields, String clienttype, 
            String bizobjnumber) {
        this.id = id;
        this.userid = userid;
        this.opname = opname;
        this.opdesc = opdesc;
        this.opdate = opdate;
        this.modifybillno = modifybillno;
        this.bizobjname = bizobjname;
        this.modifybillid = modifybillid;
        this.modifycontent = modifycontent;
        this.modifycontentTag = modifycontentTag;
        this.modifyfields = modifyfields;
        this.clienttype = clienttype;
        this.bizobjnumber = bizobjnumber;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getOpname() {
        return opname;
    }

    public void setOpname(String opname) {
        this.opname = opname;
    }

    public String getOpdesc() {
        return opdesc;
    }

    public void setOpdesc(String opdesc) {
        this.opdesc = opdesc;
    }

    public Date getOpdate() {
        return opdate;
    }

    public void setOpdate(Date opdate) {
        this.opdate = opdate;
    }

    public String getModifybillno() {
        return modifybillno;
    }

    public void setModifybillno(String modifybillno) {
        this.modifybillno = modifybillno;
    }

    public String getBizobjname() {
        return bizobjname;
    }

    public void setBizobjname(String bizobjname) {
        this.bizobjname = bizobjname;
    }

    public String getModifybillid() {
        return modifybillid;
    }

    public void setModifybillid(String modifybillid) {
        this.modifybillid = modifybillid;
    }

    public String getModifycontent() {
        return modifycontent;
    }

    public void setModifycontent(String modifycontent) {
        // A null argument throws NullPointerException. Text starting with "\n\t" has every "\n\t"
        // replaced by "\n", and the leading newline is then dropped; for example, "\n\tA\n\tB"
        // becomes "\nA\nB" and then "A\nB". The 510-character cap is applied after this step and
        // counts UTF-16 chars, so a 600-char result keeps its first 510.
        if(modifycontent.startsWith("\n\t")){
            modifycontent = modifycontent.replace("\n\t","\n").substring(1);
        }
        // 内容最多保留510个字符
        this.modifycontent = modifycontent.length() > 510 ? modifycontent.substring(0, 510) : modifycontent;
    }

    public String getModifycontentTag() {
        return modifycontentTag;
    }

    public void setModifycontentTag(String modifycontentTag) {
        this.modifycontentTag = modifycontentTag;
    }

    public String getModifyfields() {
        return modifyfields;
    }

    public void setModifyfields(String modifyfields) {
        this.modifyfields = modifyfields;
    }

    public String getClienttype() {
        return clienttype;
    }

    public void setClienttype(String clienttype) {
        this.clienttype = clienttype;
    }

    public String getBizobjnumber() {
        return bizobjnumber;
    }

    public void setBizobjnumber(String bizobjnumber) {
        this.bizobjnumber = bizobjnumber;
    }
}
