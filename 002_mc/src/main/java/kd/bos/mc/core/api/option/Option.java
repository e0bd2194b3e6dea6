package kd.bos.mc.core.api.option;

import java.io.UnsupportedEncodingException;

import kd.bos.mc.core.api.model.ApiOption;

/**
 * Builds a full request URL from the target's service base address.
 */
public interface Option {

    /**
     * 构造请求接口
     *
     * @param option 顶级参数
     * @return 可请求的地址
     * @throws UnsupportedEncodingException 转码错误
     */
    String getUrl(ApiOption option) throws UnsupportedEncodingException;

}
