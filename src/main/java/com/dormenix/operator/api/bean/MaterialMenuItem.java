/*
 * A menu entry with a name and a code, plus two deprecated fields.
 */
package com.dormenix.operator.api.bean;

public class MaterialMenuItem {

    public String name;
    public String code;

    // Compat (deprecated)
    @Deprecated
    public int enable;
    @Deprecated
    public String desc;
}
