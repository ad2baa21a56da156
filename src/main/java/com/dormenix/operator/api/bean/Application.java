/*
 * Data model for one application, holding its check status, its type, the applicant and lists of
 * materials to buy or use. It also maps the status to display resources and the type to a label.
 * The status codes and the type codes both use 1 to 3, but they are kept in separate fields.
 */
package com.dormenix.operator.api.bean;

import com.dormenix.operator.R;

import java.util.List;

public class Application {

    public static final int PENDING = 1;//待审核
    public static final int APPROVED = 2;//已审核
    public static final int REJECT = 3;//驳回

    public static final int PURCHASE = 1;//采购
    public static final int REQUISITION = 2;//领用
    public static final int RETURN = 3;//退回

    public long createDate;
    public int checkStatus;
    public String personImgUrl;
    public long editDate;
    public String editor;
    public String checker;
    public List<ApprovalMaterial> useList;
    public long id;
    public String checkTime;
    public List<ApprovalMaterial> buyList;
    public int type;
    public String applyerOrgName;
    public String applyerName;
    public String creator;

    /**
     * Returns a string resource id, not text. Any checkStatus other than PENDING or APPROVED, such
     * as 0 or 4, falls through to the reject string.
     */
    public int getStatusString() {
        if (checkStatus == PENDING) {
            return R.string.application_pending;
        } else if (checkStatus == APPROVED) {
            return R.string.application_approved;
        } else {
            return R.string.application_reject;
        }
    }

    /**
     * Returns a color resource id using the same fallback, so an unknown status is colored like a
     * rejected one.
     */
    public int getTextColor() {
        if (checkStatus == PENDING) {
            return R.color.application_pending;
        } else if (checkStatus == APPROVED) {
            return R.color.application_approved;
        } else {
            return R.color.application_reject;
        }
    }

    /**
     * Any type other than PURCHASE or REQUISITION, such as 0, returns the RETURN label.
     */
    public String getTypeString() {
        if (type == PURCHASE) {
            return "采购";
        } else if (type == REQUISITION) {
            return "领用";
        } else {
            return "退回";
        }
    }
}
