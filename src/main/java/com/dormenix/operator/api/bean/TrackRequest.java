/*
 * Request body for a transfer: QR codes, address, target organization and type.
 */
package com.dormenix.operator.api.bean;

import java.util.List;

public class TrackRequest {
    public int type;
    public String toOrgName;
    public String toOrgId;
    public String address;
    public List<QrCode> list;

    /**
     * Parameter order differs from field order. orgId goes to toOrgId and orgName to toOrgName.
     */
    public TrackRequest(List<QrCode> list, String address, String orgId, String orgName, int type) {
        this.list = list;
        this.address = address;
        this.toOrgId = orgId;
        this.toOrgName = orgName;
        this.type = type;
    }
}
