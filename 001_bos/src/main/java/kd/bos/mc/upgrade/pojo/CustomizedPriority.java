/*
 * Holds one entry of the DM priority rule as two raw comma-separated prefix strings; it only
 * stores them through getters and setters and does no splitting or matching itself.
 */
package kd.bos.mc.upgrade.pojo;

/**
 * DM自定义排序规则(公共配置项 mc.dm.sort.rule)中的一项：
 * 名称以includePrefixes中前缀开头、且不以excludePrefixes中前缀开头的DM优先执行，前缀均以逗号分隔
 */
public class CustomizedPriority {
    private String includePrefixes;
    private String excludePrefixes;

    public String getIncludePrefixes() {
        return includePrefixes;
    }

    public void setIncludePrefixes(String includePrefixes) {
        this.includePrefixes = includePrefixes;
    }

    public String getExcludePrefixes() {
        return excludePrefixes;
    }

    public void setExcludePrefixes(String excludePrefixes) {
        this.excludePrefixes = excludePrefixes;
    }
}
