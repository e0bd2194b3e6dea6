// Stand-in for the Cosmic host's TXHandle: a transaction scope opened by TX; closing it commits, or rolls back when marked.
package kd.bos.db.tx;

import kd.bos.host.data.Transactions;

public class TXHandle implements AutoCloseable {
    private final Transactions.Scope scope;

    TXHandle(Transactions.Scope scope) {
        this.scope = scope;
    }

    public void markRollback() {
        Transactions.markRollback(scope);
    }

    @Override
    public void close() {
        Transactions.end(scope);
    }
}
