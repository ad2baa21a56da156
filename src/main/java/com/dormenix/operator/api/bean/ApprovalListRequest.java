/*
 * Paged list query that filters by auditType and an optional name.
 */
package com.dormenix.operator.api.bean;

public class ApprovalListRequest {

    /**
     * Values for auditType. They are 1 and 2 like Application's status codes, but 3 here selects
     * applications the user drafted, not rejected ones.
     */
    public static final int PENDING = 1;//待审核
    public static final int APPROVED = 2;//已审核
    public static final int MINE = 3;//我拟定的

    public int auditType;
    public int page;
    public int pageSize;
    public String name;

    public ApprovalListRequest(int auditType, int page, int pageSize, String name) {
        this.auditType = auditType;
        this.page = page;
        this.pageSize = pageSize;
        this.name = name;
    }
}
