// Stand-in for the Cosmic host's SqlParameter: a typed SQL parameter (java.sql.Types) for DB calls.
package kd.bos.dataentity;

public class SqlParameter {
    private final int dbType;
    private final Object value;

    public SqlParameter(int dbType, Object value) {
        this.dbType = dbType;
        this.value = value;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
