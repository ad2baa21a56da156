/*
 * A product with its id, name and bind flag. Its qrCode is marked ExcludeFromSerialization.
 */
package com.dormenix.operator.api.bean;

import app.net.ExcludeFromSerialization;

public class ProductResult {
    public int bindSetFlag;
    public int id;
    public String name;
    @ExcludeFromSerialization
    public String qrCode;
}
