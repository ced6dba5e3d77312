package com.af.v4.system.common.redis;

import com.af.v4.system.common.redis.exception.LockTimeoutException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the Redis cache. The cached values are live objects, so they stay in this process:
 * values expire after their time, and a lock of a key is held until its action ends or its lease
 * runs out.
 */
@Service
public class RedisService {

    private final Map<String, Entry> values = new ConcurrentHashMap<>();
    private final Map<String, Entry> locks = new ConcurrentHashMap<>();

    public Object get(String key) {
        Entry entry = values.get(key);
        if (entry == null || entry.isExpired()) {
            return null;
        }
        return entry.value;
    }

    public void set(String key, Object value, long seconds) {
        values.put(key, new Entry(value, System.currentTimeMillis() + seconds * 1000));
    }

    /**
     * Runs the action under the lock of the key; throws LockTimeoutException when the lock is not
     * had within waitSeconds.
     */
    public <T> T lock(String key, long waitSeconds, long leaseSeconds, Supplier<T> action) {
        long deadline = System.currentTimeMillis() + waitSeconds * 1000;
        Entry mine;
        while (locks.merge(key, mine = new Entry(null, System.currentTimeMillis() + leaseSeconds * 1000),
                (held, asked) -> held.isExpired() ? asked : held) != mine) {
            if (System.currentTimeMillis() >= deadline) {
                throw new LockTimeoutException("获取锁[" + key + "]超时");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new LockTimeoutException("获取锁[" + key + "]被中断");
            }
        }
        try {
            return action.get();
        } finally {
            locks.remove(key, mine);
        }
    }

    /**
     * Compared by identity, so that a lock is released only by its holder.
     */
    private static final class Entry {
        private final Object value;
        private final long expireAt;

        private Entry(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }

        private boolean isExpired() {
            return System.currentTimeMillis() >= expireAt;
        }
    }
}
