/*
 * Request body carrying only a long id.
 */
package com.dormenix.operator.api.bean;

public class IdRequest {
    public long id;

    public IdRequest(long id) {
        this.id = id;
    }
}
