/*
 * Saves gray-release user entries for one account. After the base checks it passes the bound
 * accountId and userList straight to GrayUserInfoService and returns a fixed success message;
 * userList starts as an empty list when the binding does not replace it.
 */
package kd.bos.mc.api.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.GrayUserInfoService;

@McApiAuth(type = 5)
public class UpdateGrayUserInfo extends McApiService {

    /**
     * 租户编码：
     */
    @McApiParam
    public String accountId;

    /**
     * 用户信息列表
     * 非必填，默认为空
     */
    @McApiParam(notNull = false)
    public List<String> userList = new ArrayList<>();

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        GrayUserInfoService.saveGrayUserInfo(accountId, userList);
        return success("灰度人员信息保存成功",null);
    }
}
