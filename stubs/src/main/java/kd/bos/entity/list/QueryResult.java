// Stand-in for the Cosmic host's QueryResult: the rows a list provider got and their count.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {
    private DynamicObjectCollection collection;
    private long dataCount;
    private long billDataCount;

    public void setCollection(DynamicObjectCollection collection) {
        this.collection = collection;
    }

    public long getDataCount() {
        return dataCount;
    }

    public void setDataCount(long dataCount) {
        this.dataCount = dataCount;
    }

    public void setBillDataCount(long billDataCount) {
        this.billDataCount = billDataCount;
    }
}
