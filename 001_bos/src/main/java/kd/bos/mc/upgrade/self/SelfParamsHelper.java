/*
 * Reads this system's self-upgrade settings and versions through the shared SelfUpgradeDao and
 * hands them to callers in usable form: directory settings get a trailing File.separator, machine
 * settings are resolved from a stored id to a Machine, and the repair-script calls pass straight
 * to the DAO.
 */
package kd.bos.mc.upgrade.self;

import java.io.File;

import kd.bos.mc.mode.Machine;

import org.apache.commons.lang3.StringUtils;

public class SelfParamsHelper {

    private final SelfUpgradeDao dao = SelfUpgradeDao.getInstance();

    private static class Holder {

        static SelfParamsHelper instance = new SelfParamsHelper();

    }

    public static SelfParamsHelper getInstance() {
        return SelfParamsHelper.Holder.instance;
    }

    private SelfParamsHelper() {
    }

    public String getVersion() {
        String version = dao.getVersion("cosmic_mc");
        // An empty result means there is no "cosmic_mc" row, so the "cosmic_bos" version is used
        // instead.
        return StringUtils.isEmpty(version) ? getBosVersion() : version;
    }

    public String getBosVersion() {
        return dao.getVersion("cosmic_bos");
    }

    public String getPatchWarehouseUrl() {
        String url = dao.querySelfConfig("patchwarehouseurl");
        // Adds the separator only when it is absent, e.g. "/opt/patch" becomes "/opt/patch/" where
        // the separator is "/"; the other path getters follow the same rule.
        return url.endsWith(File.separator) ? url : url + File.separator;
    }

    public String getPatchWarehousePath() {
        String url = dao.querySelfConfig("patchwarehousepath");
        return url.endsWith(File.separator) ? url : url + File.separator;
    }

    public Machine getPatchWarehouse(){
        String machineId = dao.querySelfConfig("patchwarehousemachine");
        // The setting stores the machine id as text, so a non-numeric value makes Long.parseLong
        // throw NumberFormatException.
        return dao.getMachineById(Long.parseLong(machineId));
    }

    public String getAppstorePath() {
        String url = dao.querySelfConfig("mcappstorepath");
        return url.endsWith(File.separator) ? url : url + File.separator;
    }

    public Machine getAppStore(){
        String machineId = dao.querySelfConfig("mcappstoremachine");
        return dao.getMachineById(Long.parseLong(machineId));
    }

    public Machine getStaticMachine() {
        String machineId = dao.querySelfConfig("mcstaticresourcemachine");
        return dao.getMachineById(Long.parseLong(machineId));
    }

    public String getStaticResourcePath() {
        String url = dao.querySelfConfig("mcstaticresourcepath");
        return url.endsWith(File.separator) ? url : url + File.separator;
    }

    public boolean hasExecutedRepairScript() {
        return dao.hasExecutedRepairScript();
    }

    public boolean executeRepairScript() {
        return dao.executeRepairScript();
    }
}
