/*
 * Pairs an account name with a password in two public, mutable fields.
 */
package com.dormenix.operator.api.bean;

public class LoginRequest {
    public String username;
    public String password;

    public LoginRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
