// Stand-in for the Cosmic host's DataSet: rows in memory with the algo operations the code calls.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    boolean hasNext();

    Row next();

    boolean isEmpty();

    DataSet orderBy(String[] fields);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet right);

    JoinDataSet join(DataSet right, JoinType type);

    @Override
    void close();
}
