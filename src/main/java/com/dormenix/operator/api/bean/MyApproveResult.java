/*
 * One page of Application records, with the current page, total page count and total sum.
 */
package com.dormenix.operator.api.bean;

import java.util.List;

public class MyApproveResult {


    public int curPage;
    public int sum;
    public int totalPage;
    public List<Application> list;
}
