/*
 * Field-name constants for the mc_mainappgroup entity, which MainAppGroupUtil reads when composing
 * app-to-group pairs.
 */
package kd.bos.mc.upgrade.gray;

public class MainAppGroupEntity {

    public final static String ENTITY_NAME = "mc_mainappgroup";
    public final static String ID = "id";
    public final static String ENV_ID = "envid";
    public final static String APP_GROUP = "appgroup";
    public final static String APP_ID = "appid";
    public final static String MODIFY_TIME = "modifytime";

}
