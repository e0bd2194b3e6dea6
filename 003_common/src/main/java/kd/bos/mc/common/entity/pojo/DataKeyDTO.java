/*
 * Carries the parameters for requesting a data key: the environment and cluster it belongs to, the
 * encrypted schema and the key size, plus a trust flag and a trust key.
 */
package kd.bos.mc.common.entity.pojo;

/**
 * <pre>
 *   数据密钥参数
 * </pre>
 */
public class DataKeyDTO {

    private String tenantNumber; //环境标识

    /**
     * Stored boxed but returned as a primitive long by getDcId; the constructor and setter take
     * only primitives, so it is never null.
     */
    private Long dcId; //集群标识

    private String encryptedSchemaId; //加密schema

    /**
     * Same as dcId: the boxed value is unboxed by getKeySize and is set only from primitives.
     */
    private Integer keySize; //密钥大小

    private boolean isTrust;

    private String trustDataKey;

    /**
     * Starts with trust off and an empty trust key; setTrust and setTrustDataKey change them
     * later.
     */
    public DataKeyDTO(String tenantNumber, long dcId, String encryptedSchemaId, int keySize) {
        this.tenantNumber = tenantNumber;
        this.dcId = dcId;
        this.encryptedSchemaId = encryptedSchemaId;
        this.keySize = keySize;
        this.isTrust = false;
        this.trustDataKey = "";
    }

    public String getTenantNumber() {
        return tenantNumber;
    }

    public void setTenantNumber(String tenantNumber) {
        this.tenantNumber = tenantNumber;
    }

    public long getDcId() {
        return dcId;
    }

    public void setDcId(long dcId) {
        this.dcId = dcId;
    }

    public String getEncryptedSchemaId() {
        return encryptedSchemaId;
    }

    public void setEncryptedSchemaId(String encryptedSchemaId) {
        this.encryptedSchemaId = encryptedSchemaId;
    }

    public int getKeySize() {
        return keySize;
    }

    public void setKeySize(int keySize) {
        this.keySize = keySize;
    }

    public boolean isTrust() {
        return isTrust;
    }

    public void setTrust(boolean trust) {
        isTrust = trust;
    }

    public String getTrustDataKey() {
        return trustDataKey;
    }

    public void setTrustDataKey(String trustDataKey) {
        this.trustDataKey = trustDataKey;
    }

    @Override
    public String toString() {
        // Prints only tenantNumber, dcId and isTrust; the schema, key size and trust key never
        // appear in the string.
        return "DataKeyDTO{" +
                "tenantNumber='" + tenantNumber + '\'' +
                ", dcId=" + dcId +
                ", isTrust=" + isTrust +
                '}';
    }
}
