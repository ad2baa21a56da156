/*
 * Wraps a single goods QR code.
 */
package com.dormenix.operator.api.bean;

public class Goods {

    public String qrCode; // 商品码

    public Goods(String qrCode) {
        this.qrCode = qrCode;
    }
}
