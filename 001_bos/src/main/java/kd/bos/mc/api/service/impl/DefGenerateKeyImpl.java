/*
 * Supplies encryption keys per tenant and data center. generatePublicKey returns a data center's
 * Base64 public key, creating and storing a key pair in mc_kms_encrypt_key on the first call.
 * generateDataKey needs that pair to exist: it decrypts the schema id with the private key, then
 * reuses or auto-creates the tenant's single enabled master key. It then reuses or creates a
 * working key for that master key, data center and schema, and merges the key into the cluster's
 * kms.properties in ZooKeeper. The working key id is returned encrypted with the private key.
 * Every failure is turned into an error ApiResult.
 */
package kd.bos.mc.api.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.api.service.inf.IGenerateKey;
import kd.bos.mc.common.entity.pojo.DataKeyDTO;
import kd.bos.mc.kms.KmsCmkStatus;
import kd.bos.mc.kms.KmsHelper;
import kd.bos.mc.kms.save.KmsDataKeySaveService;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.KmsService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;

/**
 * <pre>
 * 默认实现加密钥匙接口
 * 1. 获取加密公钥       {@link DefGenerateKeyImpl#generatePublicKey}
 * 2. 获取工作密钥       {@link DefGenerateKeyImpl#generateDataKey}
 * </pre>
 *
 */
public class DefGenerateKeyImpl implements IGenerateKey {

    private static final Logger LOG = LoggerBuilder.gotLogger(DefGenerateKeyImpl.class);

    /**
     * 获取加密公钥
     *
     * @param tenantNumber 租户编号
     * @param dcId         数据中心id
     */
    @Override
    public ApiResult generatePublicKey(String tenantNumber, long dcId) {
        // The tenant id comes from its number, and the membership check rejects a mismatched
        // tenant and data center before any key material is created.
        long tenantId = TenantService.getTenantIdByNumber(tenantNumber);

        // 校验参数
        if (!DataCenterService.isExistTenant(dcId, tenantId)) {
            return error(String.format("租户[%s]下不存在该数据中心[%s]，请检查参数", tenantNumber, dcId));
        }

        try {
            // 获取公钥
            String publicKey = generateEncryptKey(tenantId, dcId);

            Map<String, Object> data = new HashMap<>(2);
            data.put("publicKey", publicKey);
            // The current request id is echoed back alongside the key.
            data.put("requestId", RequestContext.get().getRequestId());

            Tools.addLog("mc_kms_encrypt_key", "获取公钥", String.format("数据中心[%s]获取公钥成功", dcId));
            return success("获取公钥成功。", data);
        } catch (Exception e) {
            // Only the exception message is returned, not the stack trace.
            return error("获取公钥失败：" + e.getMessage());
        }
    }

    /**
     * 获取工作密钥
     *
     * <pre>
     * 逻辑：
     *  1. 获取私钥
     *  2. 获取加密方案id
     *  3. 获取主密钥
     *  4. 获取工作密钥、是否代托管、是否生产
     *  5. 本地存储
     *  6. 发布到zk
     * </pre>
     *
     * @param dataKeyDTO   工作密钥相关参数dto
     */
    @Override
    public ApiResult generateDataKey(DataKeyDTO dataKeyDTO) {
        String tenantNumber = dataKeyDTO.getTenantNumber();
        long tenantId = TenantService.getTenantIdByNumber(tenantNumber);
        long dcId = dataKeyDTO.getDcId();

        // 校验数据中心和租户关系
        if (!DataCenterService.isExistTenant(dcId, tenantId)) {
            return error(String.format("租户[%s]下不存在该数据中心[%s]，请检查参数", tenantNumber, dcId));
        }

        // 校验集群
        Long clusterId = TenantService.getClusterId(tenantId);
        if (Objects.isNull(clusterId)) {
            return error("所属集群不存在，请检查租户参数。");
        }

        PrivateKey prk;
        // 1. 获取私钥
        try {
            // A null result means no pair exists for this data center, so generatePublicKey must
            // have run for it first.
            prk = KmsService.getPrivateKey(dcId);
            if (Objects.isNull(prk)) {
                return error("该数据中心未生成公私钥，请确认。");
            }
        } catch (Exception e) {
            return error(String.format("获取私钥失败：%s", e.getMessage()));
        }

        // 2. 获取加密方案id
        String encryptedSchemaId = dataKeyDTO.getEncryptedSchemaId();
        // The caller sends the schema id encrypted; an empty result after decrypting with the data
        // center's private key stops the request.
        String schemaId = KmsHelper.getDecryptedSchemaId(prk, encryptedSchemaId);
        if (StringUtils.isEmpty(schemaId)) {
            return error("无法获取加密方案ID，请检查参数。");
        }

        // 3. 获取主密钥
        DynamicObject[] kmsList = KmsService.getKms4Api(tenantId);
        // Exactly one enabled master key is accepted: more than one is rejected, and none triggers
        // automatic creation through generateKms.
        if (kmsList.length > 1) {
            return error("该数据中心存在多个启用的主密钥，请检查苍穹密钥管理配置。");
        }
        if (kmsList.length == 0) {
            kmsList = new DynamicObject[]{generateKms(tenantNumber, tenantId)};
        }
        long cmkId = kmsList[0].getLong("id");

        // 4. 获取工作密钥
        DynamicObject dataKey = KmsService.getDataKey(cmkId, dcId, schemaId);
        if (Objects.isNull(dataKey)) {
            try {
                // If this fails, a master key created just above by generateKms has already been
                // saved and stays.
                dataKey = generateDataKey(cmkId, dcId, schemaId, prk, dataKeyDTO);
            } catch (Exception e) {
                return error("保存工作密钥失败：" + e.getMessage());
            }
        }

        String dataKeyId = dataKey.getString("id");
        // 5. 发布到zk
        try {
            // The value published is what KmsDataKeySaveService.getEncrypted derives from the
            // stored row and the private key.
            sendToZk(clusterId, dataKeyId, KmsDataKeySaveService.getEncrypted(dataKey, prk));
        } catch (Exception e) {
            return error("发布工作密钥失败：" + e.getMessage());
        }

        try {
            Map<String, Object> data = new HashMap<>(2);
            // The key id is encrypted with the private key, so it can only be read with the
            // matching public key.
            String encryptDataKeyId = RSAEncrypterUtil.encrypt(dataKeyId, prk);
            data.put("dataKeyId", encryptDataKeyId);
            data.put("requestId", RequestContext.get().getRequestId());
            Tools.addLog("mc_kms_data_key", "获取工作密钥", String.format("数据中心[%s]获取工作密钥成功", dcId));
            return success("获取工作密钥成功。", data);
        } catch (Exception e) {
            return error("获取工作密钥失败：" + e.getMessage());
        }
    }

    /**
     * 生成公私钥
     * <pre>
     *      逻辑： 1. 查询mc_kms_encrypt_key公钥表
     *              1.1 如果已存在该数据中心的公钥，直接使用
     *              1.2 如果未生成，通过工具生成并保存
     *              1.3 获取base64格式的公钥，并返回
     * </pre>
     */
    private String generateEncryptKey(long tenantId, long dcId) throws Exception {
        // An existing row for this data center is reused as is, whatever key pair generation would
        // produce.
        DynamicObject encryptKey = KmsService.getEncryptKey(dcId);

        if (encryptKey == null) {
            // 1. 生成公私钥
            KeyPair keyPair = KmsHelper.generateEncryptKey(dcId);
            if (Objects.isNull(keyPair)) {
                throw new Exception("生成公钥失败，请查看MC日志。");
            }
            // Both halves are stored as Base64 of their encoded forms, and the public one is what
            // callers receive.
            String publicKey = Base64.encodeBase64String(keyPair.getPublic().getEncoded());
            String privateKey = Base64.encodeBase64String(keyPair.getPrivate().getEncoded());

            encryptKey = BusinessDataServiceHelper.newDynamicObject("mc_kms_encrypt_key");
            encryptKey.set("number", UUID.randomUUID());
            encryptKey.set("createtime", System.currentTimeMillis());
            encryptKey.set("tenant", tenantId);
            encryptKey.set("dc", dcId);
            encryptKey.set("enable", "1");
            encryptKey.set("publicKey", publicKey);
            encryptKey.set("privateKey", privateKey);

            // 2. 保存数据
            SaveServiceHelper.save(new DynamicObject[]{encryptKey});
        }

        // Returns the Base64 public key from either the existing row or the new one.
        return encryptKey.getString("publicKey");
    }

    /**
     * 生成工作密钥
     *
     * <pre>
     * 逻辑：
     *      1. 根据{@link DataKeyDTO#isTrust}区分是否托管密钥
     *      2. 为非托管：直接使用{@link KmsHelper#generateDataKey}生成
     *      3. 为托管：  直接解密托管密钥
     *      4. 保存     data_key为私钥加密后的明文；is_trust为托管标识；
     * </pre>
     *
     * @param cmkId    主密钥id
     * @param dcId     数据中心id
     * @param schemaId 加密方案id
     * @param prk      私钥
     */
    private DynamicObject generateDataKey(long cmkId, long dcId, String schemaId,
                                          PrivateKey prk, DataKeyDTO dataKeyDTO) throws Exception {
        // 生成工作密钥
        boolean isTrust = dataKeyDTO.isTrust();
        String workKey;
        if (isTrust) {
            // On the trusted path the caller-supplied key is decrypted with the data center's
            // private key; otherwise a new key of the requested size is generated.
            workKey = RSAEncrypterUtil.decrypt(dataKeyDTO.getTrustDataKey(), prk);
        } else {
            int keySize = dataKeyDTO.getKeySize();
            workKey = KmsHelper.generateDataKey(cmkId, dcId, schemaId, keySize);
        }

        // 校验工作密钥：需要校验，否则会加密null，且无法感知；
        if (workKey == null || StringUtils.isEmpty(workKey)) {
            String message = "生成工作密钥失败，请检查MC日志。";
            // The message tells whether the trusted key could not be decrypted or generation
            // failed.
            if(isTrust){
                message = "无法获取托管密钥，请检查参数。";
            }
            throw new Exception(message);
        }

        DynamicObject dataKey = BusinessDataServiceHelper.newDynamicObject("mc_kms_data_key");
        // The id is assigned from the T_MC_KMS_DATA_KEY sequence before saving, and the caller
        // later uses it as the ZooKeeper entry name.
        dataKey.set("id", DB.genLongId("T_MC_KMS_DATA_KEY"));
        dataKey.set("number", UUID.randomUUID());
        dataKey.set("createtime", System.currentTimeMillis());
        dataKey.set("cmk", cmkId);
        dataKey.set("dcid", dcId);
        dataKey.set("schema", schemaId);
        dataKey.set("enable", "1");
        // 记录：工作密钥使用私钥加密后的明文
        String encryptDataKey = RSAEncrypterUtil.encrypt(workKey, prk);
        dataKey.set("datakey", encryptDataKey);
        dataKey.set("istrust", isTrust);
        // 设置加密字段
        KmsDataKeySaveService.setEncrypted(dataKey, workKey);
        SaveServiceHelper.save(new DynamicObject[]{dataKey});
        return dataKey;
    }


    // 租户首次创建加密钥匙 自动创建主密钥
    private DynamicObject generateKms(String tenantNumber, long tenantId) {
        Date now = TimeServiceHelper.now();
        String time = DateUtils.formatDate(now, "yyyyMMddHHmmsssss");
        // The name is the tenant number, an underscore, and the formatted current time.
        String name = String.format("%s_%s", tenantNumber, time);
        DynamicObject kms = BusinessDataServiceHelper.newDynamicObject("mc_kms_entity");
        kms.set("name", name);
        kms.set("cluster", TenantService.getClusterId(tenantId));
        // A UUID string is 36 characters long, so the number keeps only its first 30.
        kms.set("number", UUID.randomUUID().toString().substring(0, 30));
        kms.set("createtime", now);
        kms.set("modifytime", now);
        kms.set("description", "通过接口创建");
        kms.set("type", "1");
        kms.set("enable", "1");
        kms.set("keystatus", KmsCmkStatus.ENABLED.getStatus());
        kms.set("encrypt", "aes256");
        kms.set("mode", 3);
        // The tenant is linked to the new master key through a row in its tenant collection, keyed
        // by fbasedataid.
        DynamicObjectCollection tenants = kms.getDynamicObjectCollection("tenant");
        DynamicObject relation = tenants.addNew();
        relation.set("fbasedataid", tenantId);
        SaveServiceHelper.save(new DynamicObject[]{kms});
        return kms;
    }

    /**
     * 存储工作密钥：发布到zk
     */
    private void sendToZk(long clusterId, String dataKeyId, String dataKey) throws Exception {
        DefaultZookeeperSender zk = new DefaultZookeeperSender(clusterId);

        JSONObject json = new JSONObject();
        // The stored text has the form kms.key={json}; for example, kms.key={"11":"a"} is stripped
        // to {"11":"a"} before parsing, and an empty value starts from an empty object.
        String data = zk.getDataOrDefault(zk.getCommonPropPath() + "kms.properties");
        if (StringUtils.isNotEmpty(data)) {
            data = data.replace("kms.key=", "");
            json = JSON.parseObject(data);
        }
        // An entry already present under this id is kept, not overwritten.
        if (Objects.isNull(json.get(dataKeyId))) {
            json.put(dataKeyId, dataKey);
        }
        // The whole property is rewritten with the merged JSON, giving for example
        // kms.key={"11":"a","22":"b"}, and then synced.
        zk.setCommonPropData("kms.properties", "kms.key=" + json.toJSONString());
        zk.syncCommonPropData("kms.properties");

        // 检验数据是否成功发布到zk
        checkPublished(zk, dataKeyId);
    }

    /**
     * 核对密钥信息是否已成功储存到ZK中
     */
    private void checkPublished(DefaultZookeeperSender zk, String dataKeyId) throws Exception {
        // The property is read back; an empty value throws, while a missing key id is only logged
        // as false and does not fail the call.
        String data = zk.getCommonPropData("kms.properties");
        if (StringUtils.isEmpty(data)) {
            throw new Exception("密钥信息未发布");
        }
        data = data.replace("kms.key=", "");
        JSONObject json = JSON.parseObject(data);
        boolean publicResult = Objects.nonNull(json.get(dataKeyId));
        LOG.info("工作密钥发布结果：{}", publicResult);
    }

    private ApiResult error(String message) {
        return McApiService.error(message);
    }

    private ApiResult success(String message, Object data) {
        return McApiService.success(message, data);
    }
}
