/*
 * Update info: an upgrade flag, a force flag, a description and a download URL.
 */
package com.dormenix.operator.api.bean;

public class Version {
    public int upgradeFlag;
    public String updateDescription;
    public boolean force;
    public String downloadUrl;
}
