/*
 * A BaseResult whose payload is typed as Object. It adds no members.
 */
package com.dormenix.operator.api.bean;

public class PurchaseResult extends BaseResult<Object>  {
}
