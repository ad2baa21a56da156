/*
 * Generic response envelope holding a code, a message, an ok flag and a typed result payload. Two
 * more fields, id and params, are marked ExcludeFromSerialization.
 */
package com.dormenix.operator.api.bean;

import android.support.annotation.NonNull;

import app.net.ExcludeFromSerialization;

public class BaseResult<T> {
    public int code;
    public String message;
    public boolean ok;
    public T result;

    @ExcludeFromSerialization
    public int id;
    @ExcludeFromSerialization
    public Object params;

    /**
     * The id is formatted with %d, so it must stay an integer type. The code uses %s, which prints
     * the same digits.
     */
    @Override
    @NonNull
    public String toString() {
        return String.format("code=%s ok=%b message=%s result=%s id=%d",
                this.code,
                this.ok,
                this.message,
                this.result,
                this.id
        );
    }
}
