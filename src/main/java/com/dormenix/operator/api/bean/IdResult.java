/*
 * Wraps a long id. reqId is marked ExcludeFromSerialization.
 */
package com.dormenix.operator.api.bean;

import app.net.ExcludeFromSerialization;

public class IdResult {
    public long id;

    @ExcludeFromSerialization
    public int reqId;
}
