/*
 * Fetches web client files for a tenant and a keys string in one service call, and returns the
 * result object wrapped with a success message after validation.
 */
package kd.bos.mc.api.service;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.api.bo.WebClientFiles;
import kd.bos.mc.service.WebClientFilesDataService;

@McApiAuth(type = 5)
public class GetWebClientFilesService extends McApiService {

    /**
     * Bound under the request name tenantid and mapped to the billno field of the tenant entity.
     */
    @McApiParam(name = "tenantid")
    @McApiOrm(entity = "mc_tenants", field = "billno")
    public String tenantId;

    @McApiParam
    public String keys;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        WebClientFiles webClient = WebClientFilesDataService.getWebClientFilesByKeysAndTenant(keys, tenantId);
        return success("访问成功", webClient);
    }
}
