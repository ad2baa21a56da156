/*
 * Request body that binds the groups in list under qrCode, with a type and an address.
 */
package com.dormenix.operator.api.bean;

import java.util.List;

public class GroupBindGroupRequest {
    public String qrCode;
    public List<GroupResult> list;
    public int type;
    public String address;

    /**
     * Arguments follow the field order. Each GroupResult's own qrCode is marked
     * ExcludeFromSerialization.
     */
    public GroupBindGroupRequest(String qrCode, List<GroupResult> list, int type, String address) {
        this.qrCode = qrCode;
        this.list = list;
        this.type = type;
        this.address = address;
    }
}
