/*
 * Builds the URL that queries the after-deploy endpoint, with type=s, for the status of one task
 * id.
 */
package kd.bos.mc.core.api.option;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.mc.core.api.model.ApiOption;

public class RebuildStatusOption implements Option {

    public static final String API = "api/mc/deploy/afterDeploy.do?";

    private final long taskId;

    public RebuildStatusOption(long taskId) {

        this.taskId = taskId;
    }

    public long getTaskId() {
        return this.taskId;
    }

    @Override
    public String getUrl(ApiOption option)
            throws UnsupportedEncodingException {

        // Log id is fixed at 0; for task 42 the encoded params are {"taskid": "42","logid":"0"}.
        long logId = 0;
        String params = "{\"taskid\": \"" + taskId + "\",\"logid\":\"" + logId + "\"}";
        return option.mserviceUrl() + API + "type=s&" + "params=" + URLEncoder.encode(params, StandardCharsets.UTF_8.name());
    }

}
