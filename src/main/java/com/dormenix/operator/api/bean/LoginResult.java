/*
 * Login response: the force flag and token, user and organization names, an avatar, update info,
 * permission codes, trace menus and two code limits.
 */
package com.dormenix.operator.api.bean;

import android.support.annotation.NonNull;

import java.util.List;

public class LoginResult {
    public boolean force;
    public String token;

    /**
     * traceArtList has no element type, while traceFarmList holds MenuItem entries.
     */
    public List<Object> traceArtList;
    public List<MenuItem> traceFarmList;


    public String enterpriseName;
    public String personImgUrl;
    public String downloadUrl;
    public String orgName;
    public String name;
    public String updateDescription;
    public List<Auth> btnAuthList;
    public int productCodeLimitNum;
    public int setCodeLimitNum;

    /**
     * Prints only force and token, separated by a space.
     */
    @Override
    @NonNull
    public String toString() {
        return this.force + " " + this.token;
    }
}
