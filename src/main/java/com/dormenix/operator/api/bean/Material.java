/*
 * One material, with its code, id, unit, image and name, all stored as strings.
 */
package com.dormenix.operator.api.bean;

public class Material {


    public String materialCode;
    public String materialId;
    public String unit;
    public String imgUrl;
    public String materialName;
}
