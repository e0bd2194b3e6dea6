// Stand-in for the Cosmic host's TextColumnDesc: a text column of a list.
package kd.bos.entity.list.column;

public class TextColumnDesc {
    private final String key;

    public TextColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
