/*
 * Request body for a password reset: captcha, new password and phone.
 */
package com.dormenix.operator.api.bean;

public class ResetRequest {
    public String captcha;
    public String password;
    public String phone;

    /**
     * Arguments follow the order captcha, password, phone.
     */
    public ResetRequest(String captcha, String password, String phone) {
        this.captcha = captcha;
        this.password = password;
        this.phone = phone;
    }
}
