// Stand-in for the Cosmic host's ListOperationColumnDesc: an operation column of a list.
package kd.bos.list.column;

public class ListOperationColumnDesc {
    private final String key;

    public ListOperationColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
