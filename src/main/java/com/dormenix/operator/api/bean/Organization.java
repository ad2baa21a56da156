/*
 * An organization's string id and name.
 */
package com.dormenix.operator.api.bean;

public class Organization {
    public String id;
    public String orgName;
}
