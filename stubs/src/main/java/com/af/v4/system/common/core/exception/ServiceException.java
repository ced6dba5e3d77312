package com.af.v4.system.common.core.exception;

/**
 * Stand-in for the framework's business exception. Its code is for the framework's error
 * handler, which is not here, so this stand-in does not keep it.
 */
public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Integer code) {
        super(message);
    }
}
