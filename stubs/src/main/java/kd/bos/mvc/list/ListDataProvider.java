// Stand-in for the Cosmic host's ListDataProvider: gets a page of a list's rows from its entity with the list's filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.QueryResult;
import kd.bos.host.data.EntityProperty;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private MainEntityType entityType;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;
    private final QueryResult queryResult = new QueryResult();

    public DynamicObjectCollection getData(int start, int limit) {
        StringBuilder fields = new StringBuilder();
        for (IDataEntityProperty p : entityType.getProperties()) {
            EntityProperty.Kind k = ((EntityProperty) p).kind;
            // the list's own columns have no column of the entity's table
            if ((k == EntityProperty.Kind.SIMPLE || k == EntityProperty.Kind.BASEDATA) && ((EntityProperty) p).column != null) {
                fields.append(fields.length() == 0 ? "" : ",").append(p.getName());
            }
        }
        QFilter[] filters = qFilters.toArray(new QFilter[0]);
        ORM orm = ORM.create();
        DynamicObjectCollection rows;
        try (DataSet ds = orm.queryDataSet(getClass().getName(), entityType.getName(), fields.toString(), filters,
                orderByExpr, start, limit)) {
            rows = orm.toPlainDynamicObjectCollection(ds);
        }
        queryResult.setCollection(rows);
        queryResult.setDataCount(orm.count(getClass().getName(), entityType.getName(), filters));
        queryResult.setBillDataCount(queryResult.getDataCount());
        return rows;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }
}
