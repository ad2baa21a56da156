/*
 * Request body that binds the products in list under a qrCode, with a type and an address.
 */
package com.dormenix.operator.api.bean;

import java.util.List;

public class GroupBindRequest {
    public String qrCode;
    public List<ProductResult> list;
    public int type;
    public String address;

    /**
     * The parameter named code is stored as qrCode.
     */
    public GroupBindRequest(String code, List<ProductResult> list, int type, String address) {
        this.qrCode = code;
        this.list = list;
        this.type = type;
        this.address = address;
    }
}
