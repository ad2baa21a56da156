/*
 * Request body for a process step: a step id, a QR code and the place where it happened.
 */
package com.dormenix.operator.api.bean;

public class ProcessTechRequest {
    public long id;
    public String qrCode;
    public String address; // 发生地

    public ProcessTechRequest(long id, String qrCode, String address) {
        this.id = id;
        this.qrCode = qrCode;
        this.address = address;
    }
}
