// Stand-in for the Cosmic host's algo DataType: the type of a DataSet field.
package kd.bos.algo;

public class DataType {
    public static final DataType StringType = new DataType("string");
    public static final DataType LongType = new DataType("long");
    public static final DataType IntegerType = new DataType("integer");
    public static final DataType BigDecimalType = new DataType("decimal");
    public static final DataType BooleanType = new DataType("boolean");
    public static final DataType DateType = new DataType("datetime");
    public static final DataType AnyType = new DataType("any");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    /** host: the value kind (string, long, integer, decimal, boolean, datetime, any) */
    public String getName() {
        return name;
    }

    public static DataType of(String kind) {
        switch (kind == null ? "any" : kind) {
            case "string":
            case "largetext":
                return StringType;
            case "long":
                return LongType;
            case "integer":
                return IntegerType;
            case "decimal":
                return BigDecimalType;
            case "boolean":
                return BooleanType;
            case "date":
            case "datetime":
                return DateType;
            default:
                return AnyType;
        }
    }
}
