/*
 * Rebuilds the T_MC_ZOOKEEPER and T_MC_ZOOKEEPER_L tables from the ZooKeeper columns of each
 * enabled environment. afterExecuteSqlWithResult reads each enabled environment with its zh_CN
 * name and a zh_TW name, then empties both tables. For each environment it inserts a ZooKeeper row
 * and two locale name rows, and points FZOOKEEPER at the new id. A failed environment marks the
 * result failed but the loop goes on, while an exception ends the run.
 */
package kd.bos.mc.upgrade;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.LoggerBuilder;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class UpdateZKPlugin implements IUpgradeService {
    private static final Logger LOGGER = LoggerBuilder.gotLogger(UpdateZKPlugin.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult ur = new UpgradeResult();
        // SQL
        // 需要迁移的zk信息
        String sqlEnv = "SELECT TMELC.FNAME AS FNAME_CN,COALESCE(TMELT.FNAME,TMELC.FNAME) AS FNAME_TW,TME.FNUMBER,TME.FZKURL,TME.FZKROOTPATH,TME.FZKUSERNAME,TME.FZKPASSWORD FROM T_MC_ENVIRONMENT TME " +
                "INNER JOIN (SELECT FID,FNAME FROM T_MC_ENVIRONMENT_L WHERE FLOCALEID = 'ZH_CN') TMELC ON TMELC.FID = TME.FID " +
                "LEFT JOIN (SELECT FID,FNAME FROM T_MC_ENVIRONMENT_L WHERE FLOCALEID = 'ZH_TW') TMELT ON TMELT.FID = TME.FID " +
                "WHERE TME.FENABLE = '1'";
        String sqlDel = "DELETE FROM T_MC_ZOOKEEPER";
        String sqlDel_l = "DELETE FROM T_MC_ZOOKEEPER_L";

        // Once any environment fails, failed stays true, so a later success cannot overwrite the
        // failure; with no enabled environments, neither setLog nor setSuccess is called.
        boolean failed = false;
        // 迁移
        try (DataSet envs = DB.queryDataSet(this.getClass().getName(), DBRoute.base, sqlEnv)) {
            DB.execute(DBRoute.base, sqlDel);
            DB.execute(DBRoute.base, sqlDel_l);
            while (envs.hasNext()) {
                // id 两个语言要一样
                long zkId = DB.genLongId("T_MC_ZOOKEEPER");
                String pkId_CN = DB.genStringId("T_MC_ZOOKEEPER");
                char end = pkId_CN.charAt(pkId_CN.length() - 1);
                char _end = (char) (end + 1);
                String pkId_TW = StringUtils.removeEnd(pkId_CN, String.valueOf(end)) + _end;
                // java中的转义字符
                pkId_CN = StringUtils.replace(pkId_CN, "\\", "\\\\");
                pkId_TW = StringUtils.replace(pkId_TW, "\\", "\\\\");
                Row env = envs.next();
                String envNumber = env.getString("FNUMBER");// zk名称基于环境名称改
                // A zh_CN name "Test" gives "Test的ZK"; FNAME_TW already equals the zh_CN name when
                // no zh_TW row exists, through the COALESCE in sqlEnv.
                String zkName_CN = env.getString("FNAME_CN") + "的ZK";
                String zkName_TW = env.getString("FNAME_TW") + "的ZK";
                String zkUrl = env.getString("FZKURL");
                String zkRootPath = env.getString("FZKROOTPATH");
                // 去除尾部/
                if (zkRootPath.length() > 1) {
                    zkRootPath = StringUtils.removeEnd(zkRootPath, "/");
                }
                String zkVersion = "";
                // Null or empty credentials are stored as empty strings.
                String zkUserName = StringUtils.defaultIfEmpty(env.getString("FZKUSERNAME"), "");
                String zkPassword = StringUtils.defaultIfEmpty(env.getString("FZKPASSWORD"), "");

                String sqlNewZK = "INSERT INTO T_MC_ZOOKEEPER (FID,FURL,FROOTPATH,FVERSION,FUSERNAME,FPASSWORD) " +
                        "VALUES (?,?,?,?,?,?)";
                String sqlNewZK_L = "INSERT INTO T_MC_ZOOKEEPER_L (FPKID,FID,FLOCALEID,FNAME) " +
                        "VALUES (?,?,?,?)";
                String sqlUpdateEnv = "UPDATE T_MC_ENVIRONMENT SET FZOOKEEPER = ? " +
                        "WHERE FNUMBER = ?";
                Object[] zkParams = {zkId, zkUrl, zkRootPath, zkVersion, zkUserName, zkPassword};
                boolean newZK = DB.execute(DBRoute.base, sqlNewZK, zkParams);
                Object[] zkLCParams = {pkId_CN, zkId, "zh_CN", zkName_CN};
                boolean newZK_l = DB.execute(DBRoute.base, sqlNewZK_L, zkLCParams);
                Object[] zkLTParams = {pkId_TW, zkId, "zh_TW", zkName_TW};
                boolean newZK_L = DB.execute(DBRoute.base, sqlNewZK_L, zkLTParams);
                Object[] envParams = {zkId, envNumber};
                boolean updateEnv = DB.execute(DBRoute.base, sqlUpdateEnv, envParams);

                if (!newZK || !newZK_l || !newZK_L || !updateEnv) {
                    failed = true;
                    ur.setLog("同步zk信息失败");
                    ur.setSuccess(false);
                    continue;
                }

                if (!failed) {
                    ur.setLog("同步zk信息成功");
                    ur.setSuccess(true);
                }
            }
        } catch (Exception ex) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            // The stack trace is only logged; the result gets a fixed failure message.
            ur.setLog("同步zk信息失败");
            ur.setSuccess(false);
        }
        return ur;
    }
}
