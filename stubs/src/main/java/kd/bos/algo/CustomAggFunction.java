// Stand-in for the Cosmic host's CustomAggFunction: a user aggregate for GroupbyDataSet.agg.
package kd.bos.algo;

public abstract class CustomAggFunction<T> {
    private final DataType resultType;

    protected CustomAggFunction(String name, DataType resultType) {
        this.resultType = resultType;
    }

    public DataType getResultType() {
        return resultType;
    }

    public abstract T newAggValue();

    public abstract T addValue(T aggValue, Object value);

    public abstract T combineAggValue(T aggValue, T otherAggValue);

    public abstract Object getResult(T aggValue);
}
