// Stand-in for the Cosmic host's RowMeta: the fields of a DataSet's rows, found by name (case-insensitive).
package kd.bos.algo;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** the field's index, or -1 (when it must exist: an error) */
    public int getFieldIndex(String name, boolean must) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (must) {
            throw new IllegalArgumentException("字段不存在：" + name);
        }
        return -1;
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }
}
