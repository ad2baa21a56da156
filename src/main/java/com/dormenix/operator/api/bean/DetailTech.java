/*
 * One process step with its time, place, operator, organization and step name.
 */
package com.dormenix.operator.api.bean;

public class DetailTech {
    public long createDate;
    public String createAddress;
    public String operator;
    public String operatorOrg;
    public String traceArtName;
}
