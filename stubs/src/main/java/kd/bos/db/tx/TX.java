// Stand-in for the Cosmic host's TX: opens transaction scopes (requires new, not supported) on the one database.
package kd.bos.db.tx;

import kd.bos.host.data.Transactions;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle(Transactions.begin(true));
    }

    public static TXHandle notSupported() {
        return new TXHandle(Transactions.begin(false));
    }
}
