/*
 * Request body carrying a QR code to unbind and an address.
 */
package com.dormenix.operator.api.bean;

public class UnbindRequest {
    public String qrCode;
    public String address;

    public UnbindRequest(String qrCode, String address) {
        this.qrCode = qrCode;
        this.address = address;
    }


}
