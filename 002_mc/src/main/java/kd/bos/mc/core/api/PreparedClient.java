/*
 * API client for one environment. Each call builds its URL from the option object and this
 * client's ApiOption, then sends an HTTP GET through HttpsHelper with the base class's token and
 * tenant-alias headers, returning HttpsHelper's string result.
 */
package kd.bos.mc.core.api;

import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.core.api.model.ApiOption;
import kd.bos.mc.core.api.option.RebuildOption;
import kd.bos.mc.core.api.option.RebuildStatusOption;

public class PreparedClient extends AbstractPrepared implements UpgradeApi {

    public PreparedClient(ApiOption apiOption) {
        super(apiOption);
    }

    @Override
    public String rebuildMetadata(RebuildOption option) throws Exception {

        String url = option.getUrl(super.apiOption());
        return HttpsHelper.get(url, super.headers());
    }

    @Override
    public String getRebuildStatus(RebuildStatusOption option) throws Exception {
        String url = option.getUrl(super.apiOption());
        return HttpsHelper.get(url, super.headers());
    }

}
