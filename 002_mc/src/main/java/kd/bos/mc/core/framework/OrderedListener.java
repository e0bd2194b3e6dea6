/*
 * Lets listeners sort ascending by order() through natural ordering.
 */
package kd.bos.mc.core.framework;

public interface OrderedListener extends Comparable<OrderedListener> {

    @Override
    default int compareTo(OrderedListener o) {
        return order() - o.order();
    }

    int order();
}
