// Stand-in for the Cosmic host's IUpgradeService: an upgrade plug-in run after a data-model SQL file is executed.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
