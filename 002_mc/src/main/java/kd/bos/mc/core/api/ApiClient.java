package kd.bos.mc.core.api;

import java.util.List;
import java.util.Map;

import kd.bos.mc.core.api.model.ApiOption;

public class ApiClient {

    private Map<Long, ApiOption> apiOptionMap;

    /**
     * @param dataCenterIds 任务里所有的 数据中心ID
     */
    public ApiClient(List<Long> dataCenterIds) {
        this.apiOptionMap = ApiOptionFactory.createDataCenterMap(dataCenterIds);
    }

    /**
     * 准备当前租户环境的 api 客户端
     *
     * @param dataCenterId 数据中心ID
     */
    public PreparedClient prepareFor(long dataCenterId) {
        ApiOption apiOption = apiOptionMap.get(dataCenterId);
        if (apiOption == null) {
            throw new IllegalArgumentException("not such dataCenter id " + dataCenterId);
        }
        return new PreparedClient(apiOption);
    }


    /**
     * 准备环境的 api 调用客户端
     *
     * @param option 环境的 api 参数
     */
    public static PreparedClient prepareFor(ApiOption option) {
        return new PreparedClient(option);
    }
}
