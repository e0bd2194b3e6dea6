/*
 * Holds a mutable key and value of any types; the no-arg constructor leaves both null until the
 * setters run.
 */
package kd.bos.mc.mode;

/**
 * 键值对
 */
public class Pair<K, V> {

    private K key;
    private V value;

    public Pair() {
    }

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }
}
