/*
 * Holds the settings of one gray strategy: account, product, app ids, app group and users. The
 * account id is parsed to a long once when the object is built.
 */
package kd.bos.mc.upgrade.gray;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * @description: 灰度策略的配置信息
 */
public class GrayDeployInfo {

    private String accountId;
    private long longAccountId;
    private String prodNum;
    private String appIds;
    private String appGroup;
    private List<String> users;


    /**
     * accountId must be a decimal number, since init parses it and throws otherwise.
     */
    public GrayDeployInfo(String accountId, String prodNum, String appIds, String appGroup, List<String> users) {
        this.accountId = accountId;
        this.prodNum = prodNum;
        this.appIds = appIds;
        this.appGroup = appGroup;
        this.users = users;
        this.init();
    }

    private void init() {
        this.longAccountId = Long.parseLong(this.accountId);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getProdNum() {
        return prodNum;
    }

    public String getAppIds() {
        return appIds;
    }

    public String getAppGroup() {
        return appGroup;
    }

    public List<String> getUsers() {
        return users;
    }

    /**
     * Pairs each app id with the group, sorted so order does not matter: appIds "b,a" with group
     * g00001 gives "a:g00001,b:g00001".
     */
    public String getAppGroupKey() {
        return Arrays.stream(appIds.split(",")).sorted().map(s-> s + ":" + appGroup).collect(Collectors.joining(","));
    }

    public long getLongAccountId() {
        return longAccountId;
    }
}
