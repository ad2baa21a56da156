/*
 * Request body that pairs a list of PurchaseItem entries with the id of the chosen approver.
 */
package com.dormenix.operator.api.bean;

import app.model.PurchaseItem;

import java.util.List;

public class PurchaseRequest {

    public List<PurchaseItem> list;
    public int approverId;

    public PurchaseRequest(List<PurchaseItem> list, int approverId) {
        this.list = list;
        this.approverId = approverId;
    }
}
