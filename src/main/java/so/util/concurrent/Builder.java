/*
 * Callback that computes a key's value for a LazyMap and may throw any exception.
 */
package so.util.concurrent;

/**
 * Makes the value for a key of a {@link LazyMap} the first time that key is asked for.
 */
public interface Builder<K, V> {

    V make(K key) throws Exception;
}
