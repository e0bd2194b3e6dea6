/*
 * Enumerates upgrade processes and their rollbacks, each with a string code, a Chinese description
 * and a percent value. The static get maps a code string back to its constant by a linear scan
 * over values(). It returns null for empty or unknown input. The instance getDescription(String)
 * does the same lookup but yields the description, and it ignores the constant it is called on.
 * isDcUpdate tests membership in a fixed group of three processes.
 */
package kd.bos.mc.upgrade;

import kd.bos.util.StringUtils;

public enum ProcessCode {

    UPGRADE_VALIDATE("upgradeValidate","升级校验",0),

    APPSTORE_UPDATE("appstoreUpdate","应用仓库更新",5),

    JAR_HOT_SWAP("jarHotSwap","热部署",5),

    STATIC_RESOURCE("staticResourse","静态资源更新",10),

    APPS_RESTART("appsRestart","应用重启",15),

    TIPS_RESTART("tipsRestart","提示重启",15),

    SELF_RESTART("selfRestart","自升级重启",15),

    DATACNETER_UPDATE("datacentersUpdate","数据中心升级",90),

    REBUILD_METADATA("rebuildMetaData","重建元数据",90),

    AFTER_DC_UPDATE("afterDCUpdate","元数据重建",100),

    METE_SCHEMA_UPDATE("metaAndSchemaUpdate","表空间升级",90),

    PRE_INS_DATA_UPDATE("preInsDataUpdate","预置数据升级",70),

    COMMON_CONF_UPDATE("commonConfUpdate","公共配置项更新",10),

    //Rollback
    DATA_CENTERS_UPDATE_RB("datacentersUpdateRB","数据中心回滚",90),

    APP_STORE_UPDATE_RB("appstoreUpdateRB","应用仓库回滚",5),

    STATIC_RESOURCE_RB("staticResourseRB","静态资源回滚",10),


    ;
    private final String processCode;

    private final String description;

    /**
     * Percent values repeat, e.g. four constants use 90, so a percent does not identify a process.
     */
    private final int percent;

    ProcessCode(String processCode,String description,int percent) {
        this.processCode = processCode;
        this.description = description;
        this.percent = percent;
    }

    public String getProcessCode() {
        return processCode;
    }

    public String getDescription() {
        return description;
    }

    public int getPercent() {
        return percent;
    }

    public String getDescription(String processCode){
        for(ProcessCode value : values()){
            // Matching is exact and case-sensitive; a null argument matches nothing, so the method
            // returns null.
            if(value.processCode.equals(processCode)){
                return value.getDescription();
            }
        }
        return null;
    }

    /**
     * The group that isDcUpdate checks; identity comparison is enough for enum constants.
     */
    private static final ProcessCode[] dcUpdateProcess = {DATACNETER_UPDATE,METE_SCHEMA_UPDATE,PRE_INS_DATA_UPDATE};

    /**
     * 判断是否属于以下升级流程：
     * 数据中心升级
     * 表空间升级
     * 预置数据升级
     */
    public boolean isDcUpdate(){
        for(ProcessCode updateProcess : dcUpdateProcess){
            if(updateProcess == this){
                return true;
            }
        }
        return false;
    }

    public static ProcessCode get(String processCode){
        // Empty input returns null at once, before any scan.
        if(StringUtils.isEmpty(processCode)){
            return null;
        }
        for(ProcessCode value : values()){
            if(value.processCode.equals(processCode)){
                return value;
            }
        }
        return null;
    }
}
