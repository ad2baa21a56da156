/*
 * Request body that sets a check status and check type on the application with the given id.
 */
package com.dormenix.operator.api.bean;

public class AppoveRequest {

    public AppoveRequest(long id, int checkStatus, int checkType) {
        this.id = id;
        this.checkStatus = checkStatus;
        this.checkType = checkType;
    }

    public long id;

    public int checkStatus;

    public int checkType;
}
