// Stand-in for the Cosmic host's algo Field: a named, typed column of a DataSet.
package kd.bos.algo;

public class Field {
    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public Field(String name, DataType dataType, Boolean nullable) {
        this(name, dataType);
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }
}
