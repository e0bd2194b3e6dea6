// Stand-in for the Cosmic host's DataSetBuilder: builds a DataSet row by row.
package kd.bos.algo;

public interface DataSetBuilder {
    DataSetBuilder append(Object[] values);

    DataSet build();
}
