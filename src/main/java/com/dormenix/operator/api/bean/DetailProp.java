/*
 * A named parameter value tied to a SKU id.
 */
package com.dormenix.operator.api.bean;

public class DetailProp {
    public int skuId;
    public String paramName; // 参数名
    public String paramValue; // 参数值
}
