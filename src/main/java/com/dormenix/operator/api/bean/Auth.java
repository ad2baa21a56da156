/*
 * Pairs a code with a display name. LoginResult keeps a list of these as btnAuthList.
 */
package com.dormenix.operator.api.bean;

public class Auth {
    public String code;
    public String name;
}
