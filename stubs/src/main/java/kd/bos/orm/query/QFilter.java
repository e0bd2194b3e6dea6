// Stand-in for the Cosmic host's QFilter: a condition on an entity property path, combinable with and/or, or a join to another entity.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.ORMHint;

public class QFilter {
    /** a nested condition with its link ("and" / "or") */
    public static final class Nest {
        public final String op;
        public final QFilter filter;

        Nest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }
    }

    private String property;
    private final String cp;
    private final Object value;
    private final List<Nest> nests = new ArrayList<>();
    /** set for QFilter.join: "entity.property" of the joined entity, its join kind and extra condition */
    private String joinEntityProperty;
    private ORMHint.JoinHint joinHint;
    private QFilter joinFilter;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter join(String property, String joinEntityProperty) {
        return join(property, joinEntityProperty, null, ORMHint.JoinHint.INNER, false);
    }

    public static QFilter join(String property, String joinEntityProperty, QFilter joinFilter) {
        return join(property, joinEntityProperty, joinFilter, ORMHint.JoinHint.INNER, false);
    }

    public static QFilter join(String property, String joinEntityProperty, QFilter joinFilter,
                               ORMHint.JoinHint hint, boolean joinThisOnly) {
        QFilter f = new QFilter(property, "=", null);
        f.joinEntityProperty = joinEntityProperty;
        f.joinHint = hint == null ? ORMHint.JoinHint.INNER : hint;
        f.joinFilter = joinFilter;
        return f;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Nest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Nest("or", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<Nest> getNests() {
        return nests;
    }

    public String getJoinEntityProperty() {
        return joinEntityProperty;
    }

    public ORMHint.JoinHint getJoinHint() {
        return joinHint;
    }

    public QFilter getJoinFilter() {
        return joinFilter;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (Nest n : nests) {
            sb.append(' ').append(n.op).append(' ').append(n.filter);
        }
        return sb.append(')').toString();
    }
}
