/*
 * One material line with its supplier, quantity, unit price and total price. Nothing here derives
 * the total from the others.
 */
package com.dormenix.operator.api.bean;

public class ApprovalMaterial {


    public int materialId;
    public float totalPrice;
    public String supplierName;
    public int num;
    public float price;
    public String materialName;
    public int id;
}
