// Stand-in for the Cosmic host's DeleteServiceHelper: deletes data entities (with _l rows, entries, multi base data).
package kd.bos.servicehelper.operation;

import kd.bos.host.data.Metadata;
import kd.bos.host.data.Orm;
import kd.bos.host.data.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return Store.delete(Metadata.type(entityName), Orm.ids(entityName, filters, null, -1));
    }
}
