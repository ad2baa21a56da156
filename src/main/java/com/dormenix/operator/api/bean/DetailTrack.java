/*
 * One transfer between two organizations, with its operator, time, place and type.
 */
package com.dormenix.operator.api.bean;

public class DetailTrack {
    public String fromOrgName;
    public String operator;
    public String toOrgName;
    public long createDate;
    public String createAddress;
    public String type;
    public String operatorOrg;
}
