package kd.bos.mc.utils.zookeeper;

import java.util.List;

import kd.bos.mc.mode.Pair;

/**
 * Curator 操作
 */
public interface CuratorOperation {

    /**
     * 获取节点信息
     *
     * @param key 节点路径
     * @return 节点的内容
     */
    String getData(String key) throws Exception;

    /**
     * 获取节点信息，节点时不存在，就返回 “”
     *
     * @param key 节点路径
     * @return 节点的内容
     */
    String getDataOrDefault(String key) throws Exception;

    /**
     * 获取节点信息，节点时不存在，就返回指定 Default
     *
     * @param key 节点路径
     * @return 节点的内容
     */
    String getDataOrDefault(String key, String defaultValue) throws Exception;

    /**
     * 获取该节点下所有的孩子节点.
     *
     * @param key 节点路径
     * @return 返回所有的 pair，pair为 (nodePath, nodeData)
     */
    List<Pair<String,String>> getChildren(String key) throws Exception;

    /**
     * 设置节点下的信息
     *
     * @param key 节点路径
     * @param value 节点内容
     */
    public void setData(String key, String value) throws Exception ;

    /**
     * 删除节点，支持级联删除
     *
     * @param key 节点路径
     */
    void delete(String key) throws Exception ;


    /**
     * 判断节点是否存在
     *
     * @param key 节点路径
     */
    public boolean checkExists(String key) throws Exception;

}
