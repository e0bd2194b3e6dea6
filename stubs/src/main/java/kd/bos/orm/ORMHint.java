// Stand-in for the Cosmic host's ORMHint: join kinds for QFilter.join.
package kd.bos.orm;

public class ORMHint {
    public enum JoinHint {
        INNER, LEFT
    }
}
