/*
 * Each key's value is held as a Future in a ConcurrentHashMap, so only one thread runs the Builder
 * for a key. getAndCreateIfAbsent claims the key with putIfAbsent before building. Every read goes
 * through valueOf, which blocks until the future is done and turns it into a plain value or null.
 */
package so.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread-safe LazyMap. Each value is made once: the thread that first asks for a key runs the
 * builder, and others asking for the same key meanwhile wait for that result. A builder that
 * throws is logged and gives null.
 */
public class LazyConcurrentHashMap<K, V> implements LazyMap<K, V> {

    /**
     * Futures rather than values are stored, so a key is claimed before its value exists. A
     * builder failure leaves a finished future holding null, and later calls return that null
     * without building again.
     */
    private final ConcurrentMap<K, Future<V>> map = new ConcurrentHashMap<K, Future<V>>();
    private final Builder<K, V> builder;

    public LazyConcurrentHashMap(final Builder<K, V> builder) {
        this.builder = builder;
    }

    @Override
    public boolean containsKey(final K key) {
        // Also true while the value is still being made, since the future enters the map before it
        // runs.
        return map.containsKey(key);
    }

    @Override
    public V get(final K key) {
        return valueOf(map.get(key));
    }

    @Override
    public V getAndCreateIfAbsent(final K key) {
        Future<V> future = map.get(key);
        if (future == null) {
            final FutureTask<V> task = new FutureTask<V>(new Callable<V>() {
                @Override
                public V call() {
                    try {
                        return builder.make(key);
                    } catch (Exception ex) {
                        Logger.getLogger(LazyConcurrentHashMap.class.getName()).log(Level.SEVERE, null, ex);
                        return null;
                    }
                }
            });
            // Only the thread whose putIfAbsent wins runs the task. A losing thread gets the
            // winner's future back and waits on it in valueOf instead of building a second value.
            future = map.putIfAbsent(key, task);
            if (future == null) {
                future = task;
                // Runs in the calling thread, so this call returns only after the builder has
                // finished.
                task.run();
            }
        }
        return valueOf(future);
    }

    @Override
    public V remove(final K key) {
        // If the value is still being made, this waits for it and returns it.
        return valueOf(map.remove(key));
    }

    private V valueOf(final Future<V> future) {
        if (future == null) {
            return null;
        }
        try {
            return future.get();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException ex) {
            // call catches every Exception from the builder, so this cause can only be some other
            // Throwable, such as an Error.
            throw new IllegalStateException(ex.getCause());
        }
    }
}
