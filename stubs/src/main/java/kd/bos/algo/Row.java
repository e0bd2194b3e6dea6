// Stand-in for the Cosmic host's algo Row: one row of a DataSet, read by field name.
package kd.bos.algo;

import java.util.Date;

public interface Row {
    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    Boolean getBoolean(String field);

    Date getDate(String field);
}
