/*
 * One step of a batch, with its id, name, type and QR code.
 */
package com.dormenix.operator.api.bean;

public class BatchTech {
    public long id;
    public String name;
    public int type;
    public String qrCode;
}
