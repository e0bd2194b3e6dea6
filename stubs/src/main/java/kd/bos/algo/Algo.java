// Stand-in for the Cosmic host's Algo: entry point of in-memory DataSet building.
package kd.bos.algo;

import kd.bos.host.data.MemDataSet;

public abstract class Algo {
    public static Algo create(String algoKey) {
        return new Algo() {
            @Override
            public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
                return MemDataSet.builder(rowMeta);
            }
        };
    }

    public abstract DataSetBuilder createDataSetBuilder(RowMeta rowMeta);
}
