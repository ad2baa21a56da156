/*
 * A group with its id, name, level and bind flag. Its qrCode is marked ExcludeFromSerialization.
 */
package com.dormenix.operator.api.bean;

import app.net.ExcludeFromSerialization;

public class GroupResult {
    public int bindSetFlag;
    public int id;
    public String name;
    @ExcludeFromSerialization
    public String qrCode;
    public int setLevel;
}
