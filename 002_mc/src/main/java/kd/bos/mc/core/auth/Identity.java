/*
 * Obtains an access token for the upgrade APIs. Implementers supply getAuth(); the default
 * getAuth(ApiOption) does the shared work: check the option, POST a small JSON body to the upgrade
 * login endpoint under the option's base URL, check the reply's state, and take access_token from
 * its data. Failures leave as a KDException whose error code separates connection, timeout, other
 * I/O and remaining errors.
 */
package kd.bos.mc.core.auth;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.ConnectException;
import java.util.HashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.constant.ErrorCodeConst;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.core.api.model.ApiOption;
import kd.bos.util.StringUtils;

import org.apache.http.conn.ConnectTimeoutException;

public interface Identity {

    /**
     * 获取升级登录接口地址
     */
    String UPGRADE_LOGIN_API = "api/upgradeLogin.do";

    /**
     * 获取升级接口 token 信息
     *
     * @return 接口访问口令
     */
    String getAuth();

    /**
     * 获取升级接口 token 信息
     *
     * @param option 顶级参数
     * @return 接口访问口令
     */
    default String getAuth(ApiOption option) {

        // Read before the try so every catch block can put the URL in its message.
        String mserviceUrl = option.mserviceUrl();
        try {
            option.paramsCheck();
            String url = mserviceUrl + UPGRADE_LOGIN_API;
            String req = "{\"accountId\":\"" + option.getId() + "\",\"tenantid\":\"" + option.tenantAlias() + "\"}";
            HashMap<String, String> headers = new HashMap<>();
            headers.put("tenantAlias", option.tenantAlias());
            // The tenantAlias header repeats the alias carried in the body.
            String response = HttpsHelper.post(url, headers, req);

            if (StringUtils.isEmpty(response)) {
                throw new Exception("请求返回数据为空");
            }

            JSONObject result = JSONObject.parseObject(response);
            String state = result.getString("state");
            // Any state other than success, including a missing one, ends as error 626 carrying
            // the server's errorMsg.
            if (!"success".equals(state)) {
                throw new Exception(String.format("请求返回错误[%s]", result.getString("errorMsg")));
            }
            JSONObject data = JSON.parseObject(result.getString("data"));
            return data.getString("access_token");

        } catch (ConnectException e) {
            // Catch order matters: ConnectException and ConnectTimeoutException are IOException
            // subclasses, so they must come before the IOException clause to keep their own codes.
            String msg = String.format("尝试连接服务地址%s失败，请检查集群服务地址填写是否正确。", mserviceUrl);
            ErrorCode errorCode = new ErrorCode(String.valueOf(ErrorCodeConst.ERROR_CONNECT), msg);
            throw new KDException(errorCode);
        } catch (ConnectTimeoutException e) {
            String msg = String.format("服务地址%s连接超时，请检查集群服务地址是否填写正确。", mserviceUrl);
            ErrorCode errorCode = new ErrorCode(String.valueOf(ErrorCodeConst.ERROR_CONNECT_TIMEOUT), msg);
            throw new KDException(errorCode);
        } catch (IOException e) {
            String msg = "获取升级凭证失败，请检查数据中心是否可用或修改数据中心信息后未进行发布。";
            ErrorCode errorCode = new ErrorCode(String.valueOf(630), msg);
            throw new KDException(errorCode);
        } catch (Exception e) {
            // Catches the empty-response and bad-state exceptions thrown above and paramsCheck's
            // IllegalArgumentException, adding URL, tenant and account for diagnosis.
            ErrorCode error = new ErrorCode(String.valueOf(626),
                    String.format("获取苍穹token失败：%s(mserviceUrl=%s;tenantId=%s;accountId=%s)", e.getMessage(), mserviceUrl, option.tenantAlias(), option.getId()));
            throw new KDException(error);
        }

    }

}
