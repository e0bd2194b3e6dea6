// Stand-in for the Cosmic host's IBillWebApiPlugin: a web API plug-in that the kapi route runs.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {

    default boolean beforeCustomService(Map<String, Object> params) {
        return true;
    }

    default ApiResult doCustomService(Map<String, Object> params) {
        return null;
    }
}
