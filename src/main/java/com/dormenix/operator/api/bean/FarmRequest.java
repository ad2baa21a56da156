/*
 * Request body carrying an address, an operation id and a QR code.
 */
package com.dormenix.operator.api.bean;

public class FarmRequest {
    public String address;
    public long id;
    public String qrCode;

    /**
     * Constructor order is address, then id, then qrCode.
     */
    public FarmRequest(String address, long id, String qrCode) {
        this.address = address;
        this.id = id;
        this.qrCode = qrCode;
    }
}
