/*
 * A production line's id and code. Its qrCode is marked ExcludeFromSerialization.
 */
package com.dormenix.operator.api.bean;

import app.net.ExcludeFromSerialization;

public class ProductLineInfo {
    public long id;
    public String produceLineCode;
    @ExcludeFromSerialization
    public String qrCode;
}
