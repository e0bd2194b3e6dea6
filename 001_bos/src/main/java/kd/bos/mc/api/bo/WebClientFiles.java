/*
 * Groups a list of File entries with key, isv, tenant and data center identifiers. The list is
 * copied both when set and when read, so callers never share the internal list with this object.
 */
package kd.bos.mc.api.bo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class WebClientFiles {

    private String keys;

    private String isv;

    private String tenantId;

    private String dcid;

    private List<File> files;

    public String getKeys() {
        return keys;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getDcid() {
        return dcid;
    }

    public void setDcid(String dcid) {
        this.dcid = dcid;
    }

    public List<File> getFiles() {
        return Objects.isNull(files) ? null : new ArrayList<>(files);
    }

    /**
     * A null argument is ignored, so the previous list (or null) is kept rather than cleared.
     */
    public void setFiles(List<File> files) {
        if (Objects.nonNull(files)){
            this.files = new ArrayList<>(files);
        }
    }
}
