/*
 * Request body carrying an integer id and an address.
 */
package com.dormenix.operator.api.bean;

public class IdAddressRequest {
    public int id;
    public String address;

    /**
     * buildId is stored in the field named id.
     */
    public IdAddressRequest(int buildId, String address) {
        this.id = buildId;
        this.address = address;
    }
}
