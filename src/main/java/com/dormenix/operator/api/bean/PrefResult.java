/*
 * Keeps a subset of a LoginResult: names, the two code limits and the avatar URL.
 */
package com.dormenix.operator.api.bean;

public class PrefResult {

    public String name;
    public int productCodeLimitNum;
    public String orgName;
    public int setCodeLimitNum;
    public String enterpriseName;
    public String avatar;

    /**
     * Copies six fields and renames personImgUrl to avatar. Token, force, lists and update info
     * are dropped. A null result throws NullPointerException.
     */
    public PrefResult(LoginResult result) {
        this.name = result.name;
        this.orgName = result.orgName;
        this.productCodeLimitNum = result.productCodeLimitNum;
        this.setCodeLimitNum = result.setCodeLimitNum;
        this.enterpriseName = result.enterpriseName;
        this.avatar = result.personImgUrl;
    }
}
