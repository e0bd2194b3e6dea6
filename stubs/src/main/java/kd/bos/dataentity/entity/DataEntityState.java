// Stand-in for the Cosmic host's DataEntityState: whether a data entity came from (or was saved to) the database.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    /** the second flag (clearing changed-property marks in the host) has nothing to clear here */
    public void setFromDatabase(boolean fromDatabase, boolean clearDirty) {
        this.fromDatabase = fromDatabase;
    }
}
