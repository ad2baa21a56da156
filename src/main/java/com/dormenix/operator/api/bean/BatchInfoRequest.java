/*
 * Request body that looks up a batch by its QR code.
 */
package com.dormenix.operator.api.bean;

public class BatchInfoRequest {
    public String qrCode;

    public BatchInfoRequest(String qrCode) {
        this.qrCode = qrCode;
    }
}
