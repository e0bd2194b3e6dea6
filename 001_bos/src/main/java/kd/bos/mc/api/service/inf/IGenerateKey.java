package kd.bos.mc.api.service.inf;

import kd.bos.entity.api.ApiResult;
import kd.bos.mc.common.entity.pojo.DataKeyDTO;

/**
 * 数据中心密钥生成扩展点，扩展名"customDefault"
 */
public interface IGenerateKey {

    /**
     * 获取加密公钥
     *
     * @param tenantNumber 租户编号
     * @param dcId         数据中心id
     */
    ApiResult generatePublicKey(String tenantNumber, long dcId);

    /**
     * 获取工作密钥
     *
     * @param dataKeyDTO 工作密钥相关参数dto
     */
    ApiResult generateDataKey(DataKeyDTO dataKeyDTO);
}
