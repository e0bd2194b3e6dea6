/*
 * Maps upgrade models to integer codes; getInstance returns the constant with a matching code and
 * falls back to ALL for unknown values, so 3 gives ALL.
 */
package kd.bos.mc.upgrade;

public enum UpgradeModel{
    ALL(0),
    DYM(1),
    SQL(2),
    XML(4),
    DB_SCHEMA(8),
    META(9),
    PRE_INS_DATA(16);

    private int intValue;

    UpgradeModel(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public static UpgradeModel getInstance(int upgradeModelValue){
        for (UpgradeModel model : UpgradeModel.values()) {
            if(model.intValue == upgradeModelValue){
                return model;
            }
        }
        return ALL;
    }
}
