// Host-internal: value conversions between the code's Java values and the database's.
package kd.bos.host.data;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {
    private Values() {
    }

    public static Object convert(String type, Object v) {
        v = plain(v);
        if (v == null || "any".equals(type)) {
            return v;
        }
        switch (type) {
            case "integer":
                return v instanceof Integer ? v : (Object) toBig(v).intValue();
            case "long":
                return v instanceof Long ? v : (Object) toBig(v).longValue();
            case "decimal":
                return v instanceof BigDecimal ? v : toBig(v);
            case "boolean":
                return toBool(v);
            case "date":
            case "datetime":
                if (v instanceof java.sql.Timestamp) {
                    // the platform's data layer hands datetimes read from the database as timestamps
                    return v;
                }
                if (v instanceof java.sql.Date) {
                    return new Date(((Date) v).getTime());
                }
                if (v instanceof Date) {
                    return v;
                }
                if (v instanceof Number) {
                    return new Date(((Number) v).longValue());
                }
                if (v instanceof java.time.LocalDateTime) {
                    return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
                }
                String s = v.toString().trim();
                return s.isEmpty() ? null : java.sql.Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
            default:
                // booleans are kept as '1' / '0', as the host stores check boxes
                return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
        }
    }

    /** Unwraps CLOBs, base data objects (to their pk) and numbers kept as text. */
    public static Object plain(Object v) {
        if (v instanceof Clob) {
            try (Reader r = ((Clob) v).getCharacterStream()) {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[4096];
                int n;
                while ((n = r.read(buf)) > 0) {
                    sb.append(buf, 0, n);
                }
                return sb.toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v;
    }

    public static BigDecimal toBig(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBool(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** The value to bind as a JDBC parameter. */
    public static Object toDb(Object v) {
        v = plain(v);
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date)) {
            return new java.sql.Timestamp(((Date) v).getTime());
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

}
