/*
 * A step entry with a string id and a name.
 */
package com.dormenix.operator.api.bean;

public class TechItem {
    public String id;
    public String name;
}
