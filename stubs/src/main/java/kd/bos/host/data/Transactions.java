// Host-internal: the thread's transaction scopes over the one H2 database (required, requires-new, not-supported).
package kd.bos.host.data;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

public final class Transactions {
    public static final class Scope {
        final Connection conn;
        boolean rollbackOnly;

        Scope(Connection conn) {
            this.conn = conn;
        }
    }

    private static final ThreadLocal<Deque<Scope>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private Transactions() {
    }

    /** opens a new scope; with a connection (transaction) or without (not supported) */
    public static Scope begin(boolean transactional) {
        Connection conn = null;
        if (transactional) {
            try {
                conn = HostDatabase.open();
                conn.setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        Scope s = new Scope(conn);
        SCOPES.get().push(s);
        return s;
    }

    /** the scope a "required" handle joins, or null */
    public static Scope current() {
        Scope s = SCOPES.get().peek();
        return s == null || s.conn == null ? null : s;
    }

    public static void markRollback(Scope s) {
        s.rollbackOnly = true;
    }

    public static void end(Scope s) {
        Deque<Scope> d = SCOPES.get();
        d.remove(s);
        if (s.conn == null) {
            return;
        }
        try {
            if (s.rollbackOnly) {
                s.conn.rollback();
            } else {
                s.conn.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            try {
                s.conn.setAutoCommit(true);
                s.conn.close();
            } catch (SQLException ignored) {
                // the pool drops a broken connection
            }
        }
    }

    public interface Work<T> {
        T run(Connection conn) throws SQLException;
    }

    /** runs on the thread's transaction connection, or on an auto-commit one */
    public static <T> T with(Work<T> work) {
        Scope s = current();
        try {
            if (s != null) {
                return work.run(s.conn);
            }
            try (Connection conn = HostDatabase.open()) {
                return work.run(conn);
            }
        } catch (SQLException e) {
            throw new DataException(e);
        }
    }

    /** runs in the current transaction, or in a new one that is committed (or rolled back on failure) */
    public static <T> T inTx(Work<T> work) {
        if (current() != null) {
            return with(work);
        }
        Scope s = begin(true);
        try {
            return work.run(s.conn);
        } catch (SQLException e) {
            s.rollbackOnly = true;
            throw new DataException(e);
        } catch (RuntimeException | Error e) {
            s.rollbackOnly = true;
            throw e;
        } finally {
            end(s);
        }
    }
}
