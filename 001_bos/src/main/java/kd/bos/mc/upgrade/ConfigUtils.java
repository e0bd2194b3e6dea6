/*
 * Reads the patch warehouse settings from the self-configuration service: the machine id is
 * resolved to a Machine, and the URL and path are returned with one trailing slash removed.
 */
package kd.bos.mc.upgrade;

import java.util.Objects;

import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.service.SelfConfService;

import org.apache.commons.lang3.StringUtils;

/**
 * 补丁仓库配置信息获取
 * */
public class ConfigUtils {
    private static final String[] patchWareHouseKeys = new String[] {"patchwarehouseurl", "patchwarehousemachine", "patchwarehousepath"};

    /**
     * 获取补丁仓库机器信息
     * */
    public static Machine getPatchWarehouseMachine(){
        String patchWarehouseMachineId = SelfConfService.getPatchWarehouseMachineId();
        if (StringUtils.isEmpty(patchWarehouseMachineId)) {
            throw new IllegalArgumentException("无法获取补丁仓库信息。");
        }
        // A non-numeric id makes parseLong throw NumberFormatException.
        return MachineService.getMachineById(Long.parseLong(patchWarehouseMachineId));
    }

    public static String getHttpRootPath(){
        String patchUrl = SelfConfService.getPatchWarehouseUrl();
        if(Objects.nonNull(patchUrl) && patchUrl.endsWith("/")){
            return patchUrl.substring(0, patchUrl.length()-1);
        }
        return patchUrl;
    }

    public static String getPatchWareHousePath() {
        String patchPath = SelfConfService.getPatchWarehousePath();
        if(Objects.nonNull(patchPath) && patchPath.endsWith("/")){
            return patchPath.substring(0, patchPath.length()-1);
        }
        return patchPath;
    }
}
