// Stand-in for the Cosmic host's JoinType: how DataSet.join pairs rows.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
