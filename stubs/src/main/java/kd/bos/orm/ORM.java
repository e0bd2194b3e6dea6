// Stand-in for the Cosmic host's ORM: entity queries as DataSets, counts, existence, plain object collections.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.data.MemDataSet;
import kd.bos.host.data.Orm;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int start, int limit) {
        return Orm.dataSet(entityName, selectFields, filters, orderBys, start, limit);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        return Orm.plain((MemDataSet) dataSet);
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Orm.count(entityName, filters);
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return !Orm.ids(entityName, filters, null, 1).isEmpty();
    }
}
