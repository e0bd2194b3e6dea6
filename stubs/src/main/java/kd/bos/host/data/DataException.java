// Host-internal: an SQL failure surfaced to the code as the host does (an unchecked exception).
package kd.bos.host.data;

import java.sql.SQLException;

public class DataException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DataException(SQLException cause) {
        super(cause.getMessage(), cause);
    }

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }
}
