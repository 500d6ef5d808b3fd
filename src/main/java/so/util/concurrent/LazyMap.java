/*
 * Contract for a map whose values are built on demand by a Builder; LazyConcurrentHashMap
 * implements it.
 */
package so.util.concurrent;

/**
 * A map whose values are made by a {@link Builder} on first request.
 */
public interface LazyMap<K, V> {

    boolean containsKey(K key);

    /**
     * Returns the value held for the key, waiting if it is being made, or null when absent. Makes
     * nothing.
     */
    V get(K key);

    /**
     * Returns the value for the key, making it once if absent. A builder that throws gives null.
     */
    V getAndCreateIfAbsent(K key);

    /**
     * Returns the removed key's value, or null when the key is absent.
     */
    V remove(K key);
}
