/*
 * Logs messages at three levels for one update, identified by its id.
 */
package kd.bos.mc.core.upgrade;

public interface UpgradeLogger {

    long getUpdateId();

    void info(String info);

    void warn(String info);

    void error(String info);
}
