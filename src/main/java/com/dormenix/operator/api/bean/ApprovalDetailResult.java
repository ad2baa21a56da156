/*
 * Holds a total count and a list of Application records.
 */
package com.dormenix.operator.api.bean;

import java.util.List;

public class ApprovalDetailResult {

    public int sum;
    public List<Application> list;
}
