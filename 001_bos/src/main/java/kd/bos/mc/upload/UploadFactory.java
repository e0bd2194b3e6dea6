/*
 * Chooses the UploadInfo implementation for a cluster. The id equal to Constants.MC_SELF_ENV_ID
 * yields a SelfUploadInfo with an empty url, and any other id yields a DefaultUploadInfo built
 * from that id alone. The public overloads build either type with an explicit url.
 */
package kd.bos.mc.upload;

import kd.bos.mc.Constants;
import kd.bos.util.StringUtils;

/**
 * Upload工厂类
 * 根据相关参数获取UploadInfo对象
 *
 */
public class UploadFactory {
    /**
     * 获取UploadInfo对象
     *
     * @param clusterId 集群ID
     * @return uploadInfo
     */
    public static UploadInfo get(long clusterId) {
        // Example: passing MC_SELF_ENV_ID calls self(), and passing any other id calls cosmic(id).
        return Constants.MC_SELF_ENV_ID == clusterId ? self() : cosmic(clusterId);
    }

    /**
     * 宇宙环境补丁上传实体
     *
     * @param clusterId
     * @return
     */
    private static UploadInfo cosmic(long clusterId) {
        return new DefaultUploadInfo(clusterId);
    }

    /**
     * 宇宙环境补丁上传实体
     *
     * @param url
     * @param clusterId
     * @return
     */
    public static UploadInfo cosmic(String url, long clusterId) {
        return new DefaultUploadInfo(url, clusterId);
    }

    public static UploadInfo self(String url) {
        return new SelfUploadInfo(url);
    }

    public static UploadInfo self() {
        return new SelfUploadInfo(StringUtils.getEmpty());
    }
}
