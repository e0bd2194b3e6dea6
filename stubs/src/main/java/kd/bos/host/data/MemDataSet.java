// Host-internal: the DataSet of the stand-in, rows held in memory (from SQL, the ORM or a builder).
package kd.bos.host.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public static MemDataSet of(List<String> names, List<String> types, List<Object[]> rows) {
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.get(i), DataType.of(types.get(i)));
        }
        return new MemDataSet(new RowMeta(fields), rows);
    }

    public static DataSetBuilder builder(RowMeta meta) {
        List<Object[]> rows = new ArrayList<>();
        return new DataSetBuilder() {
            @Override
            public DataSetBuilder append(Object[] values) {
                Object[] row = new Object[meta.getFieldCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = Values.convert(meta.getField(i).getDataType().getName(), i < values.length ? values[i] : null);
                }
                rows.add(row);
                return this;
            }

            @Override
            public DataSet build() {
                return new MemDataSet(meta, rows);
            }
        };
    }

    public List<Object[]> rows() {
        return rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new MemRow(meta, it.next());
            }
        };
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new MemRow(meta, rows.get(cursor++));
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = null;
        for (String f : fields) {
            String[] w = f.trim().split("\\s+");
            int idx = meta.getFieldIndex(w[0]);
            Comparator<Object[]> c = (a, b) -> compare(a[idx], b[idx]);
            if (w.length > 1 && "desc".equalsIgnoreCase(w[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        List<Object[]> sorted = new ArrayList<>(rows);
        if (cmp != null) {
            sorted.sort(cmp);
        }
        return new MemDataSet(meta, sorted);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Values.toBig(a).compareTo(Values.toBig(b));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        int[] keys = indexes(fields);
        List<Object[]> aggs = new ArrayList<>();
        return new GroupbyDataSet() {
            @Override
            public GroupbyDataSet agg(CustomAggFunction<?> func, String field, String alias) {
                aggs.add(new Object[]{func, meta.getFieldIndex(field), alias});
                return this;
            }

            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public DataSet finish() {
                Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
                for (Object[] row : rows) {
                    List<Object> key = new ArrayList<>();
                    for (int k : keys) {
                        key.add(row[k]);
                    }
                    Object[] acc = groups.get(key);
                    if (acc == null) {
                        acc = new Object[aggs.size()];
                        for (int i = 0; i < acc.length; i++) {
                            acc[i] = ((CustomAggFunction) aggs.get(i)[0]).newAggValue();
                        }
                        groups.put(key, acc);
                    }
                    for (int i = 0; i < acc.length; i++) {
                        acc[i] = ((CustomAggFunction) aggs.get(i)[0]).addValue(acc[i], row[(Integer) aggs.get(i)[1]]);
                    }
                }
                Field[] out = new Field[keys.length + aggs.size()];
                for (int i = 0; i < keys.length; i++) {
                    out[i] = meta.getField(keys[i]);
                }
                for (int i = 0; i < aggs.size(); i++) {
                    out[keys.length + i] = new Field((String) aggs.get(i)[2], ((CustomAggFunction<?>) aggs.get(i)[0]).getResultType());
                }
                List<Object[]> result = new ArrayList<>();
                for (Map.Entry<List<Object>, Object[]> g : groups.entrySet()) {
                    Object[] row = new Object[out.length];
                    for (int i = 0; i < keys.length; i++) {
                        row[i] = g.getKey().get(i);
                    }
                    for (int i = 0; i < aggs.size(); i++) {
                        row[keys.length + i] = ((CustomAggFunction) aggs.get(i)[0]).getResult(g.getValue()[i]);
                    }
                    result.add(row);
                }
                return new MemDataSet(new RowMeta(out), result);
            }
        };
    }

    private int[] indexes(String[] fields) {
        int[] idx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            idx[i] = meta.getFieldIndex(fields[i].trim());
        }
        return idx;
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        // Only another MemDataSet can be joined here: the interface method takes any DataSet, but
        // this cast throws ClassCastException for any other implementation.
        MemDataSet right = (MemDataSet) other;
        List<int[]> ons = new ArrayList<>();
        String[][] selects = new String[2][];
        return new JoinDataSet() {
            @Override
            public JoinDataSet on(String leftField, String rightField) {
                ons.add(new int[]{meta.getFieldIndex(leftField), right.meta.getFieldIndex(rightField)});
                return this;
            }

            @Override
            public JoinDataSet select(String[] leftFields, String[] rightFields) {
                selects[0] = leftFields;
                selects[1] = rightFields;
                return this;
            }

            @Override
            public JoinDataSet select(String[] fields) {
                return select(fields, new String[0]);
            }

            @Override
            public DataSet finish() {
                String[] lf = selects[0] == null ? meta.getFieldNames() : selects[0];
                String[] rf = selects[1] == null ? right.meta.getFieldNames() : selects[1];
                List<Field> out = new ArrayList<>();
                List<int[]> picks = new ArrayList<>();
                pick(lf, meta, right.meta, out, picks, selects[1] == null ? 0 : -1);
                pick(rf, right.meta, null, out, picks, 1);
                List<Object[]> result = new ArrayList<>();
                for (Object[] l : rows) {
                    boolean matched = false;
                    for (Object[] r : right.rows) {
                        if (matches(l, r)) {
                            matched = true;
                            result.add(combine(l, r, picks));
                        }
                    }
                    if (!matched && type == JoinType.LEFT) {
                        result.add(combine(l, null, picks));
                    }
                }
                return new MemDataSet(new RowMeta(out.toArray(new Field[0])), result);
            }

            private boolean matches(Object[] l, Object[] r) {
                for (int[] on : ons) {
                    Object a = l[on[0]];
                    Object b = r[on[1]];
                    if (a == null || b == null || compare(a, b) != 0) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    /** fields of one side; "side" -1 means: the left side, with the right side's fields looked up too */
    private static void pick(String[] names, RowMeta meta, RowMeta other, List<Field> out, List<int[]> picks, int side) {
        for (String n : names) {
            String[] w = n.trim().split("(?i)\\s+as\\s+");
            int idx = meta.getFieldIndex(w[0], other == null || side != -1);
            int s = side == 1 ? 1 : 0;
            RowMeta m = meta;
            if (idx < 0) {
                idx = other.getFieldIndex(w[0]);
                s = 1;
                m = other;
            }
            out.add(new Field(w.length > 1 ? w[1] : m.getField(idx).getName(), m.getField(idx).getDataType()));
            picks.add(new int[]{s, idx});
        }
    }

    private static Object[] combine(Object[] l, Object[] r, List<int[]> picks) {
        Object[] row = new Object[picks.size()];
        for (int i = 0; i < row.length; i++) {
            int[] p = picks.get(i);
            Object[] src = p[0] == 0 ? l : r;
            row[i] = src == null ? null : src[p[1]];
        }
        return row;
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    /** a row of a MemDataSet */
    static final class MemRow implements Row {
        private final RowMeta meta;
        private final Object[] values;

        MemRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values[meta.getFieldIndex(field)];
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v.toString();
        }

        @Override
        public Long getLong(String field) {
            return (Long) Values.convert("long", get(field));
        }

        @Override
        public Integer getInteger(String field) {
            return (Integer) Values.convert("integer", get(field));
        }

        @Override
        public Boolean getBoolean(String field) {
            Object v = get(field);
            return v == null ? null : Values.toBool(v);
        }

        @Override
        public Date getDate(String field) {
            return (Date) Values.convert("datetime", get(field));
        }

    }
}
