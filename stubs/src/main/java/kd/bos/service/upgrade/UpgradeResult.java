// Stand-in for the Cosmic host's UpgradeResult: outcome and log of an upgrade plug-in.
package kd.bos.service.upgrade;

public class UpgradeResult {

    private boolean success;
    private String log;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }


    public void setLog(String log) {
        this.log = log;
    }

    public String getLog() {
        return log;
    }
}
