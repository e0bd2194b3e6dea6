/*
 * Base for API clients bound to one ApiOption. At construction it gets an access token through the
 * Identity getAuth hook and builds a header map that carries the token under two key spellings
 * plus the tenant alias, which subclasses attach to their requests.
 */
package kd.bos.mc.core.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.mc.core.api.model.ApiOption;
import kd.bos.mc.core.auth.Identity;

public abstract class AbstractPrepared implements Identity {

    private final String accessToken;

    private final ApiOption apiOption;

    private final Map<String, String> headers;

    public AbstractPrepared(ApiOption apiOption) {
        // Assigned first because getAuth() reads this field; if it were set later, getAuth would
        // receive null.
        this.apiOption = apiOption;
        this.headers = new HashMap<>(4);
        this.accessToken = getAuth();
        headers.put("accessToken", accessToken);
        headers.put("access_token", accessToken);
        headers.put("tenantAlias", apiOption().tenantAlias());
    }

    @Override
    public String getAuth() {
        return getAuth(apiOption);
    }

    public Map<String, String> headers() {
        return headers;
    }

    protected String accessToken() {
        return accessToken;
    }

    protected ApiOption apiOption() {
        return apiOption;
    }

}
