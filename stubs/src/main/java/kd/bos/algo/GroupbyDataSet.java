// Stand-in for the Cosmic host's GroupbyDataSet: aggregates of a DataSet grouped by fields.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet agg(CustomAggFunction<?> func, String field, String alias);

    DataSet finish();
}
