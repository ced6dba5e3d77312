package com.af.v4.system.common.core.exception;

/**
 * Stand-in for the framework's exception of a failed logic; the stack names the logic and where
 * in it it failed.
 */
public class LogicException extends RuntimeException {

    private final String stack;

    public LogicException(String message, String stack, Throwable cause) {
        super(message, cause);
        this.stack = stack;
    }

    public String getStack() {
        return stack;
    }
}
