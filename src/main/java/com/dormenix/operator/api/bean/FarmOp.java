/*
 * One farm operation with its place, date, operator, organization and name.
 */
package com.dormenix.operator.api.bean;

public class FarmOp {
    public String createAddress;
    public String operateDate;
    public String operator;
    public String operatorOrg;
    public String traceFarmName;
}
