/*
 * An approver's numeric id, name and portrait image URL.
 */
package com.dormenix.operator.api.bean;

public class Approver {
    public int id;
    public String name;
    public String personImgUrl;
}
