package com.af.v4.system.common.core.domain;

/**
 * Stand-in for the framework's response wrapper: code, msg and data.
 */
public class R<T> {

    public static final int SUCCESS = 200;
    public static final int FAIL = 500;

    private final int code;
    private final String msg;
    private final T data;

    private R(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static <T> R<T> ok() {
        return ok(null);
    }

    public static <T> R<T> ok(T data) {
        return ok(data, "操作成功");
    }

    public static <T> R<T> ok(T data, String msg) {
        return new R<>(SUCCESS, msg, data);
    }

    public static <T> R<T> fail(String msg) {
        return fail(null, msg);
    }

    public static <T> R<T> fail(T data, String msg) {
        return new R<>(FAIL, msg, data);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
