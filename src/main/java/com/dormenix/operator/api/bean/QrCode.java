/*
 * Code record used in TrackRequest lists, with an id, a qrType and a bind flag. Its qrCode is
 * marked ExcludeFromSerialization.
 */
package com.dormenix.operator.api.bean;

import android.support.annotation.NonNull;

import app.net.ExcludeFromSerialization;

public class QrCode {
    /**
     * Values for qrType: 1 for a goods code, 2 for a group code.
     */
    public static final int GOODS = 1; // 商品码
    public static final int GROUP = 2; // 组码
    public int id;
    public int qrType; // 绑定码类型, 1 商品码, 2 组码
    public int bindSetFlag;


    // QR
    @ExcludeFromSerialization
    public String qrCode;

    /**
     * The output leaves out qrCode.
     */
    @Override
    @NonNull
    public String toString() {
        return String.format("id=%d qrType=%d bindSetFlag=%d",
                this.id,
                this.qrType,
                this.bindSetFlag
        );
    }
}
