// Stand-in for the Cosmic host's JoinDataSet: a join of two DataSets being built (on, select, finish).
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    JoinDataSet select(String[] leftFields);

    DataSet finish();
}
