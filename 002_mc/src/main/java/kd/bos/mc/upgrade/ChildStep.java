/*
 * Enumerates sub-steps inside upgrade processes, each tied to its parent ProcessCode and carrying
 * a string number and an initial progress value. Progress values are not rising in declaration
 * order. Within STATIC_RESOURCE, for example, UNZIP_FILE has 80 and is followed by CHECK_CONFIG
 * with 20.
 */
package kd.bos.mc.upgrade;

public enum  ChildStep {

    //应用仓库更新
    CLEAN_APPSTORE(ProcessCode.APPSTORE_UPDATE,"cleanAppstore",1),
    UPDATE_APPSTORE(ProcessCode.APPSTORE_UPDATE,"updateAppstore",50),

    CHECK_RESOURCE(ProcessCode.STATIC_RESOURCE,"checkRs",1),
    UPLOAD_AND_UNZIP_FILE(ProcessCode.STATIC_RESOURCE,"uploadAndUnzipFile",50),
    UNZIP_FILE(ProcessCode.STATIC_RESOURCE,"unzipFile",80),
    CHECK_CONFIG(ProcessCode.STATIC_RESOURCE,"checkConfig",20),
    DOWNLOAD_FILE(ProcessCode.STATIC_RESOURCE,"downloadFile",40),
    UPLOAD_FILE(ProcessCode.STATIC_RESOURCE,"uploadFile",60),


    RESTART_ENV(ProcessCode.APPS_RESTART,"restartEnv",1),
    CHECK_ENV_STATUS(ProcessCode.APPS_RESTART,"checkEnvStatus",50),

    REBUILD_METADATA(ProcessCode.AFTER_DC_UPDATE,"rebuildMetadata",1);


    private final ProcessCode processCode;

    private final String number;

    /**
     * Starting progress for the sub-step; the declared values range from 1 to 80.
     */
    private final int initProgress;


    ChildStep(ProcessCode processCode, String number, int initProgress) {
        this.processCode = processCode;
        this.number = number;
        this.initProgress = initProgress;
    }

    /**
     * Returns the parent process this sub-step belongs to.
     */
    public ProcessCode relation() {
        return processCode;
    }

    public String number(){
        return number;
    }

    public int initProgress() {
        return initProgress;
    }
}
