/*
 * A menu entry with a numeric id and a name.
 */
package com.dormenix.operator.api.bean;

public class MenuItem {

    public int id;
    public String name;
}
