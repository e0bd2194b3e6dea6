/*
 * Web API contract for starting a metadata rebuild and polling its status; both return strings.
 */
package kd.bos.mc.core.api;

import kd.bos.mc.core.api.option.RebuildOption;
import kd.bos.mc.core.api.option.RebuildStatusOption;

public interface RebuildApi extends CosmicWebApi {

    String rebuildMetadata(RebuildOption option) throws Exception;

    String getRebuildStatus(RebuildStatusOption option) throws Exception;

}
