/*
 * Builds Nacos configurations from the common configuration tree and publishes them into one
 * namespace. getSourceConfig loads the default nodes and overlays the environment's values. It
 * then appends one synthetic leaf per tenant entry under the common "prop" node. deploy groups the
 * nodes under each non-leaf "prop" node into a "prop.properties" dataId, with the prop node's
 * parent number as the group. It also turns some entries into separate configs, listing them in
 * "complex.dataids". publish first creates the namespace through the console HTTP API if it is
 * missing, then pushes every config through a single ConfigService. test checks connectivity by
 * publishing and then removing a probe entry.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.ConfigType;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.CommonConfService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class NacosHelper {
    private String url;
    private String namespace;
    private String username;
    private String psd;

    private static final String TEST_DATA_ID = "mc.test.nacos";
    private static final String NODE_PROP = "prop";
    private static final String NODE_PROP_SUFFIX = ".properties";
    private static final String COMPLEX_DATA_IDS = "complex.dataids";
    /**
     * Published in place of empty content, and substituted by getParam, so an empty value still
     * yields a key line.
     */
    private static final String VALUE_EMPTY = "{nil}";
    private static final String VALUE_COMMENTED = "#";
    private static final String NAMESPACE_QUERY = "/nacos/v1/console/namespaces";
    /**
     * Filled by plain text replacement in handleNamespaces; the namespace is used as its id, its
     * name and its description.
     */
    private static final String PARAMS = "?customNamespaceId=${namespace}&namespaceName=${namespace}&namespaceDesc=${namespace}&username=${username}&password=${password}";
    private static final Logger LOGGER = LoggerBuilder.gotLogger(ProcessHelper.class);

    private NacosHelper(){}

    public NacosHelper(DynamicObject data){
        this.url = data.getString("url").replaceAll("(file|http|https):[\\\\/]+", StringUtils.getEmpty()).replace("/",StringUtils.getEmpty());
        this.namespace = data.getString("namespace");
        this.username = data.getString("username");
        this.psd = Encrypters.decode(data.getString("password"));
    }

    public void test() throws Exception{
        //为了校验连接的正确性，发布一条测试记录后再将其删除
        ConfigService service = connect();
        // Uses the "prop" group and the address plus namespace as content; removal right after
        // leaves nothing behind when both calls succeed.
        service.publishConfig(TEST_DATA_ID, NODE_PROP, this.url + "/" + namespace);
        service.removeConfig(TEST_DATA_ID, NODE_PROP);
        service.shutDown();
    }

    public void deploy(long envId) throws Exception{
        List<NacosConfig> cfs = new ArrayList<>(64);
        DynamicObjectCollection commonCfs = getSourceConfig(envId);
        // 处理子属性的特殊逻辑
        // prop为property文件，prop名称若是以.properties结尾，则作为单独文件配置
        // 单独文件的dataId汇总到 "complex.dataids" 配置中
        // 若多级之间有"\n"，则认为该项为单独properties配置
        List<DynamicObject> propList = commonCfs.stream().filter(c -> NODE_PROP.equals(c.getString("number")) && !c.getBoolean("isleaf")).collect(Collectors.toList());
        int propSize = propList.size();
        Map<String, Long> prefixMap = new HashMap<>(propSize);
        Map<Long, List<NacosConfig>> propPropertiesMap = new HashMap<>(propSize);
        Map<Long,String> propGroupMap = new HashMap<>(propSize);
        // For each prop node, the group is its parent's number and the key is its subtree prefix.
        // For example, path "/root/config/common" gives the prefix "/root/config/common/prop/".
        for(DynamicObject p : propList){
            long id = p.getLong("id");
            DynamicObject parent = CommonConfService.getNode(p.getLong("parent"));
            String group = parent.getString("number");
            propGroupMap.put(id,group);
            String path = p.getString("path");
            String prefix = path + "/" + p.getString("number") + "/";
            prefixMap.put(prefix, id);
            propPropertiesMap.put(id, new ArrayList<>());
        }
        // 预处理第一层级的数据
        Map<Long,List<NacosConfig>> leafMap = new HashMap<>(commonCfs.size());
        // Groups the leaves by parent id. A leaf directly under a prop node takes that prop's
        // group, and any other leaf gets the empty group.
        for(DynamicObject cf : commonCfs){
            if(!cf.getBoolean("isleaf")){
                continue;
            }
            long parent = cf.getLong("parent");
            String dataId = cf.getString("number");
            String content = cf.getString("value");
            String group = propGroupMap.get(parent);
            //第一层级没有group配置
            NacosConfig config = kd.bos.util.StringUtils.isEmpty(group)?new NacosConfig(dataId, content):new NacosConfig(dataId, group, content);
            if(!leafMap.containsKey(parent)){
                leafMap.put(parent, new ArrayList<>());
            }
            leafMap.get(parent).add(config);
        }
        Set<Map.Entry<String, Long>> entries = prefixMap.entrySet();
        // Adding "/" to each path makes the direct children of a prop node match its prefix, while
        // the prop node itself does not. The break stops the search at the first matching prefix.
        for(DynamicObject cf : commonCfs) {
            // 检查叶子赋值
            String path = cf.getString("path") + "/";
            for(Map.Entry<String, Long> e : entries){
                if(path.startsWith(e.getKey())) {
                   Long propId = e.getValue();
                    // 获取到prop的id和group
                   String group = propGroupMap.get(propId);
                   String dataId = cf.getString("number");
                   String content = cf.getString("value");
                   // A non-leaf node under a prop becomes one properties text built from its
                   // direct leaves. Commented leaves yield empty params and are dropped before the
                   // lines are joined.
                   if(!cf.getBoolean("isleaf")) {
                       //二级以上target应该进行下级的赋值合并
                       List<NacosConfig> leaves = leafMap.get(cf.getLong("id"));
                       if(Objects.nonNull(leaves)) {
                           List<String> params = leaves.stream().map(NacosConfig::getParam).collect(Collectors.toList());
                           params.removeIf(String::isEmpty);
                           content = String.join("\n", params);
                       }
                   }
                   NacosConfig nacosConfig = new NacosConfig(dataId, group, content, ConfigType.PROPERTIES);
                   boolean isComplex = dataId.endsWith(NODE_PROP_SUFFIX);
                    // 添加到对应集合
                   if(isComplex) {
                       propPropertiesMap.get(propId).add(nacosConfig);
                   }
                   break;
                }
            }
        }
        // 生成prop
        for(DynamicObject p : propList) {
            long id = p.getLong("id");
            List<NacosConfig> propertiesConfig = propPropertiesMap.get(id);
            List<NacosConfig> others = leafMap.get(id);
            // A prop node with no direct leaves and no separate configs produces nothing at all.
            if(Objects.isNull(others)) {
                if(propertiesConfig.isEmpty()) {
                    continue;
                }
                others = new ArrayList<>();
            }
            List<String> otherList = new ArrayList<>(others.size());
            for(NacosConfig other:others){
                // A direct leaf whose value spans several lines is published as its own config
                // instead of as a key line.
                if(Objects.nonNull(other.content) && other.content.contains("\n")) {
                    propertiesConfig.add(other); //\n作为properties的特征
                    continue;
                }
                String param = other.getParam();
                if(kd.bos.util.StringUtils.isNotEmpty(param)) {
                    otherList.add(param);
                }
            }
            String dataIds = propertiesConfig.stream().map(pr -> pr.dataId).collect(Collectors.joining(","));
            // With no separate configs, dataIds is empty, and getParam yields the line
            // "complex.dataids={nil}".
            otherList.add(new NacosConfig(COMPLEX_DATA_IDS, dataIds).getParam());

            String dataId = NODE_PROP + NODE_PROP_SUFFIX;
            String content = String.join("\n", otherList);
            // Every prop node shares the dataId "prop.properties", so the group is what tells them
            // apart.
            NacosConfig prop = new NacosConfig(dataId, propGroupMap.get(id), content, ConfigType.PROPERTIES);
            cfs.add(prop);
            cfs.addAll(propertiesConfig);
        }
        assert cfs.isEmpty();
        // 发布到Nacos
        publish(cfs);
    }

    private void publish(List<NacosConfig> cfs) throws Exception{
        // 处理namespace是否存在
        handleNamespaces();
        ConfigService service = connect();
        for(NacosConfig cf : cfs){
            // 内容为空时，填写空参数
            String content = cf.content;
            // Empty content is swapped for "{nil}" before publishing.
            if(kd.bos.util.StringUtils.isEmpty(content)) {
                content = VALUE_EMPTY;
            }
            service.publishConfig(cf.dataId, cf.group, content, cf.type.getType());
        }
        service.shutDown();
    }

    /**
     * Returns early when the namespace already exists. Otherwise it creates the namespace, with
     * only the password URL-encoded as UTF-8. The body must parse as boolean true,
     * case-insensitively, or an exception carrying the response is thrown.
     */
    private void handleNamespaces() throws Exception{
        List<String> namespaces = getNamespaces();
        if(namespaces.contains(namespace)){
            return;
        }
        String params = PARAMS.replace("${namespace}",namespace).replace("${username}",username)
                .replace("${password}", URLEncoder.encode(psd, StandardCharsets.UTF_8.name()));
        String real = this.url + NAMESPACE_QUERY + params;
        String resp = HttpsHelper.post(real, new HashMap<>(), new HashMap<>(), HttpsHelper.getTimeoutDefault(), HttpsHelper.getRetryTimeDefault());
        boolean success = Boolean.parseBoolean(resp);
        if(!success){
            LOGGER.error("API: " + this.url + NAMESPACE_QUERY);
            throw new Exception(String.format("创建命名空间失败。响应结果：%s", resp));
        }
    }

    private ConfigService connect() throws Exception{
        Properties properties = new Properties();
        properties.setProperty("serverAddr", this.url);
        properties.setProperty("namespace", namespace);
        properties.setProperty("username", username);
        properties.setProperty("password", psd);
        return NacosFactory.createConfigService(properties);
    }

    /**
     * Expects a JSON object whose "data" array holds objects with a "namespace" field. An empty
     * body or unparsable JSON becomes an Exception that quotes the response.
     */
    private List<String> getNamespaces() throws Exception{
        String resp = HttpsHelper.get(this.url + NAMESPACE_QUERY);
        if(kd.bos.util.StringUtils.isEmpty(resp)){
            throw new Exception("获取命名空间列表响应为空，请检查Nacos服务。");
        }
        try {
            JSONObject info = JSONObject.parseObject(resp);
            JSONArray namespaces = info.getJSONArray("data");
            List<String> rs = new ArrayList<>(namespaces.size());
            for (Object o : namespaces) {
                JSONObject ns = (JSONObject) o;
                rs.add(ns.getString("namespace"));
            }
            return rs;
        } catch (JSONException e){
            throw new Exception(String.format("获取命名空间列表响应异常：%s", resp));
        }
    }

    /**
     * The cluster value replaces the default of the common node whose id it references. remove
     * consumes each override once, and a config without a property reference is skipped.
     */
    private static DynamicObjectCollection getSourceConfig(long envId){
        DynamicObjectCollection sources = CommonConfService.get4Deploy();
        DynamicObjectCollection clusterConfigs = EnvironmentService.getClusterConfigs(envId);
        Map<Long, String> clusterValues = new HashMap<>(clusterConfigs.size());
        for(DynamicObject cfg : clusterConfigs){
            if(Objects.isNull(cfg.get("confproperty"))){
                continue;
            }
            Long commonConfId = cfg.getDynamicObject("confproperty").getLong("id");
            clusterValues.put(commonConfId,cfg.getString("value"));
        }
        //根据环境下的配置，对默认的进行覆盖
        for(DynamicObject source : sources){
            long id = source.getLong("id");
            String clusterValue = clusterValues.remove(id);
            if(Objects.isNull(clusterValue)){
                continue;
            }
            source.set("value", clusterValue);
        }

        //把租户下的配置赋值到common_config下
        List<Long> tenantIds = TenantService.getTenantIDByClusterID(envId);
        // Without tenants, only defaults and environment overrides are returned.
        if(tenantIds.isEmpty()) {
            return sources;
        }
        String groupNumber = NODE_PROP;
        String commonPropPath = "/root/config/common";
        long commonPropId = getCommonConfId(sources, commonPropPath, groupNumber);
        // Tenant rows need the node with path "/root/config/common" and number "prop"; a result of
        // 0 means that node was not found.
        if(commonPropId == 0L) {
            throw new RuntimeException("发布租户配置项失败，无法获取关键节点信息。");
        }
        String path = commonPropPath + "/" + groupNumber;

        DynamicObject[] tenants = TenantService.loadTenantConf(new HashSet<>(tenantIds));
        //按照property进行赋值path和parent，number使用“租户编码_键”的方式
        for(DynamicObject tenant : tenants) {
            String tenantNumber = tenant.getString("billno");
            DynamicObjectCollection tenantConfigs = tenant.getDynamicObjectCollection("entryentity1");
            for(DynamicObject tcf : tenantConfigs){
                //模拟一条记录
                DynamicObject src = sources.addNew();
                src.set("id",0L);
                src.set("number", tenantNumber+"_"+tcf.get("key"));
                src.set("value", tcf.get("value"));
                src.set("isleaf", Boolean.TRUE);
                src.set("parent", String.valueOf(commonPropId));
                src.set("path", path);
            }
        }
        return sources;
    }

    /**
     * Returns the id of the first node matching both path and number, or 0 when none matches.
     */
    private static long getCommonConfId(DynamicObjectCollection sources, String targetPath, String targetNumber) {
        for(DynamicObject source : sources){
            String path = source.getString("path");
            String number = source.getString("number");
            if(targetPath.equals(path) && targetNumber.equals(number)){
                return source.getLong("id");
            }
        }
        return 0L;
    }

    private static class NacosConfig {
        private String dataId;
        private String group;
        private String content;
        private ConfigType type;
        /**
         * Defaults to the empty group and to Nacos's default config type.
         */
        NacosConfig(String dataId, String content){
            this(dataId, StringUtils.getEmpty(), content);
        }
        NacosConfig(String dataId, String group, String content){
            this(dataId, group, content, ConfigType.getDefaultType());
        }
        NacosConfig(String dataId, String group, String content, ConfigType type){
            this.dataId = dataId;
            this.group = group;
            this.content = content;
            this.type = type;
        }

        /**
         * Replaces empty content with "{nil}" on the object itself, returns "" for content that
         * starts with "#" after trimming, and otherwise returns "dataId=content". For example, "x"
         * with "1" gives "x=1", and "x" with " #1" gives "".
         */
        public String getParam(){
            if(kd.bos.util.StringUtils.isEmpty(content)){
                content = VALUE_EMPTY;
            }
            if(content.trim().startsWith(VALUE_COMMENTED)){
                return StringUtils.getEmpty();
            }
            return String.format("%s=%s", dataId, content);
        }
    }
}
