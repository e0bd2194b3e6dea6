/*
 * Works out which instances of one cluster need restarting after an update and forwards restart
 * requests to Monitor. The constructor fetches the service list once with REQUIRED_PROPERTIES and
 * takes the app split flag, the app store URL and the cluster name from the first instance.
 * fetchRestartInstances filters that cached list: with app split on, an instance is kept when one
 * of its library entries matches an updated item, directly by file name or through item names read
 * from a library XML file and cached in dict; otherwise every instance is kept.
 */
package kd.bos.mc.monitor;

import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.util.StringUtils;

/**
 * 处理可滚动重启逻辑
 */
public class MonitorRestartHelper {

    /**
     * 解析xml用
     */
    private final AppXmlReader appXmlReader = AppXmlReader.getInstance();

    /**
     * monitor
     */
    private final Monitor monitor;

    /**
     * 是否开启应用分离
     */
    private boolean appSplit;
    /**
     * xml文件所在地址
     */
    private String appStoreUrl;

    /**
     * 集群名称
     */
    private String clusterName;

    /**
     * 集群中实例的信息，用于过滤
     */
    private List<InstanceInfo> instanceList;

    /**
     * Any failure while loading cluster data is rethrown as MonitorInvocationException, so a
     * constructed helper always has its instance list, cluster name and app store URL.
     */
    public MonitorRestartHelper(Monitor monitor) {
        this.monitor = monitor;
        try {
            this.initialize();
        } catch (Exception e) {
            throw new MonitorInvocationException("init MonitorRestartHelper error," + e.getMessage(), e);
        }
    }

    public boolean isCurrentCluster(String clusterName) {
        return this.clusterName.equals(clusterName);
    }

    public String getClusterName() {
        return clusterName;
    }

    public int getRetryInterval() {
        return monitor.getRetryInterval();
    }

    public int getRetryTimes() {
        return monitor.getRetryTimes();
    }

    private void initialize() throws Exception {
        // getServiceList never returns an empty list, so the first instance exists; its properties
        // stand for the whole cluster.
        List<InstanceInfo> instanceList = this.monitor.getServiceList(Monitor.REQUIRED_PROPERTIES);
        this.instanceList = ImmutableList.copyOf(instanceList);

        InstanceInfo instanceInfo = instanceList.get(0);
        Map<String, String> properties = instanceInfo.getProperties();
        this.appSplit = Boolean.parseBoolean(properties.getOrDefault(Monitor.APP_SPLIT, "false"));

        // APPSTORE_URL must be present; the trailing slash lets library paths be appended
        // directly, e.g. abc becomes abc/ and then abc/bos/x.xml.
        String _appStoreUrl = properties.get(Monitor.APPSTORE_URL);
        if (!_appStoreUrl.endsWith("/")) {
            _appStoreUrl = _appStoreUrl + "/";
        }
        this.appStoreUrl = _appStoreUrl;
        this.clusterName = instanceInfo.getClusterName();
    }

    /**
     * 获取指定应用服务的所有实例
     *
     * @param appNames 应用服务名，及 app_id
     *
     * @return map[app_id] = [instances ...]
     */
    public Map<String, List<InstanceInfo>> fetchAppInstances(Set<String> appNames) throws Exception {
        // Fetches a fresh service list on each call instead of using the cached one; apps in
        // appNames that have no instances are absent from the result.
        List<InstanceInfo> serviceList = this.monitor.getServiceList();
        return serviceList.stream()
                .filter(instance -> appNames.contains(instance.getAppName()))
                .collect(Collectors.groupingBy(InstanceInfo::getAppName));
    }

    /**
     * 获取需要重启的实例
     * 刷新缓存
     */
    public Map<String, List<InstanceInfo>> fetchRestartInstances(Set<String> updateItemName) {
        // Clearing the cache makes each call re-read the XML files from the app store.
        this.dict.clear();
        if (this.appSplit) {
            return instanceList.stream()
                    .filter(instanceInfo -> {
                        Map<String, String> properties = instanceInfo.getProperties();
                        return this.contains(properties, updateItemName);
                    })
                    .collect(Collectors.groupingBy(InstanceInfo::getAppName));
        } else {
            // 未启用应用分离则所有实例都需要重启
            return instanceList.stream()
                    .collect(Collectors.groupingBy(InstanceInfo::getAppName));
        }
    }

    /**
     * 可滚动重启
     *
     * @param apps app名称集合
     */
    public void scrollRestart(Set<String> apps) throws Exception {
        this.monitor.scrollRestart(apps);
    }

    /**
     * Maps an XML file name to the item names read from it; filled by contains and emptied at the
     * start of each fetchRestartInstances call.
     */
    private final Map<String, Set<String>> dict = new HashMap<>();

    /**
     * dict[xml][item]
     */
    private boolean contains(Map<String, String> properties, Set<String> updateItemName) {
        // Each library property is a comma-separated list. An entry ending in xml, such as x.xml
        // under BIZLIBS, is read from appStoreUrl plus biz/x.xml, once per call via dict, and
        // matches when it contains any updated item; any other entry matches when its name without
        // the last extension, e.g. kd-util for kd-util.jar, is an updated item.
        for(Monitor.Library library : Monitor.Library.values()) {
            String prop = properties.getOrDefault(library.prop, StringUtils.getEmpty());
            for(String e : prop.split(",")) {
                if(e.endsWith("xml")) {
                    if(this.dict.get(e) == null || this.dict.isEmpty()) {
                        Set<String> xmlContent = this.appXmlReader.read(this.appStoreUrl + library.mapDir + "/" + e);
                        this.dict.put(e, xmlContent);
                    }
                    Set<String> xmlContent = this.dict.get(e);
                    if(updateItemName.stream().anyMatch(xmlContent::contains)) {
                        return true;
                    }
                } else {
                    String fileName = e;
                    if(e.indexOf('.') != -1) {
                        fileName = e.substring(0, e.lastIndexOf('.'));
                    }
                    if(updateItemName.contains(fileName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
