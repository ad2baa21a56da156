/*
 * An image URL tied to a SKU, with its display position given by orderIndex.
 */
package com.dormenix.operator.api.bean;

public class Image {

    public int id;
    public String imgUrl;
    public int skuId;
    public int orderIndex;
}
