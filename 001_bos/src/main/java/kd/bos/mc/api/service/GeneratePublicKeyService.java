/*
 * Returns the public key of a tenant's data center. When isCustom is true, the key comes from the
 * IGenerateKey extension registered as "customDefault"; otherwise it comes from
 * DefGenerateKeyImpl. The implementation's ApiResult is passed back unchanged.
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

/**
 * 获取数据中心独有的公钥
 */
@McApiAuth(type = 5)
public class GeneratePublicKeyService extends McApiService {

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
     * 是否使用自定义KEY获取方式
     */
    @McApiParam(notNull = false)
    public boolean isCustom;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(super.getErrorMessage());
        }
        return generatePublicKey();
    }

    private ApiResult generatePublicKey() {
        ApiResult result;
        // On the custom path, any exception from the extension lookup or from generation becomes
        // an error result that names the data center.
        if (isCustom) {
            try {
                ExtensionFactory<IGenerateKey> factory = ExtensionFactory.getExtensionFacotry(IGenerateKey.class);
                IGenerateKey generateKey = factory.getExtension ( "customDefault");
                result = generateKey.generatePublicKey(tenantNumber,dcId);
            } catch (Exception e) {
                result  = error(String.format("数据中心[%s]获取自定义公钥失败：%s",dcId,e.getMessage()));
            }
        } else {
            result = generateDefPublicKey();
        }
        return result;
    }

    /**
     * Unlike the custom path, exceptions thrown here are not converted into an error result.
     */
    private ApiResult generateDefPublicKey() {
        DefGenerateKeyImpl generateKey = new DefGenerateKeyImpl();
        return generateKey.generatePublicKey(tenantNumber,dcId);
    }
}
