/*
 * Final upgrade step. Both directions are blocked, so next and previous change nothing.
 */
package kd.bos.mc.upgrade.flow.impl;

/**
 * 第四步：更新
 *
 */
public class UpgradeStep extends AbstractStep {

    @Override
    public boolean canPrevious() {
        return false;
    }

    @Override
    public boolean canNext() {
        return false;
    }
}
