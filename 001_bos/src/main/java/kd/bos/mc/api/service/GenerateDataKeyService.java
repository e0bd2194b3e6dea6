/*
 * Generates a data key for a tenant's data center and encryption schema. The parameters are packed
 * into a DataKeyDTO, which is marked as trusting a supplied key when isTrust is set. The DTO then
 * goes either to the IGenerateKey extension registered as "customDefault" when isCustom is true,
 * or to DefGenerateKeyImpl otherwise. The chosen implementation's ApiResult is returned unchanged.
 */
package kd.bos.mc.api.service;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.extension.ExtensionFactory;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.api.service.impl.DefGenerateKeyImpl;
import kd.bos.mc.api.service.inf.IGenerateKey;
import kd.bos.mc.common.entity.pojo.DataKeyDTO;

/**
 * 创建数据密钥接口
 */
@McApiAuth(type = 5)
public class GenerateDataKeyService extends McApiService {
    /**
     * 租户编号
     */
    @McApiParam(name = "tenantId")
    @McApiOrm(entity = "mc_tenants",field = "billno")
    public String tenantNumber;

    /**
     * 数据中心内码
     */
    @McApiParam
    @McApiOrm(entity = "mc_datacenter_entity",field = "id")
    public long dcId;

    /**
     * 方案ID
     */
    @McApiParam(name="schemaId")
    public String encryptedSchemaId;

    /**
     * 密钥长度
     */
    @McApiParam(notNull = false)
    public int keySize;

    /**
     * 是否使用自定义KEY获取方式
     */
    @McApiParam(notNull = false)
    public boolean isCustom;

    /**
     * 是否信任数据密钥
     */
    @McApiParam(notNull = false)
    public boolean isTrust;




    /**
     * 指定信任的数据密钥
     */
    @McApiParam(notNull = false)
    public String trustDataKey;


    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(super.getErrorMessage());
        }
        DataKeyDTO dataKeyDTO = createDataKeyDTO();
        return generateDataKey(dataKeyDTO);
    }

    private ApiResult generateDataKey(DataKeyDTO dataKeyDTO) {
        ApiResult result;
        // On the custom path, any exception from the extension lookup or from key generation
        // becomes an error result that names the data center and gives the message.
        if (isCustom) {
            try {
                ExtensionFactory<IGenerateKey> factory = ExtensionFactory.getExtensionFacotry(IGenerateKey.class);
                IGenerateKey generateKey = factory.getExtension ( "customDefault");
                result = generateKey.generateDataKey(dataKeyDTO);
            } catch (Exception e) {
                result  = error(String.format("数据中心[%s]获取自定义公钥失败：%s",dcId,e.getMessage()));
            }
        } else {
            // The default path has no catch of its own, so exceptions from DefGenerateKeyImpl
            // propagate to the caller.
            result = generateDefDataKey(dataKeyDTO);
        }
        return result;
    }

    private ApiResult generateDefDataKey(DataKeyDTO dataKeyDTO) {
        DefGenerateKeyImpl generateKey = new DefGenerateKeyImpl();
        return generateKey.generateDataKey(dataKeyDTO);
    }

    private DataKeyDTO createDataKeyDTO() {
        DataKeyDTO dataKeyDTO = new DataKeyDTO(tenantNumber, dcId, encryptedSchemaId, keySize);
        // trustDataKey is passed on only when isTrust is true. Otherwise it is ignored, even if
        // supplied, and the DTO keeps its constructor state.
        if(isTrust){
            dataKeyDTO.setTrust(true);
            dataKeyDTO.setTrustDataKey(trustDataKey);
        }
        return dataKeyDTO;
    }
}
