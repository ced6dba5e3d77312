package com.af.v4.system.common.redis.exception;

/**
 * Stand-in for the framework's exception of a lock not had in time.
 */
public class LockTimeoutException extends RuntimeException {

    public LockTimeoutException(String message) {
        super(message);
    }
}
