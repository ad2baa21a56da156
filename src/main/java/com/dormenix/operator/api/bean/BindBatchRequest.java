/*
 * Pairs a trace qrCode with a list of Goods, each of which carries its own code.
 */
package com.dormenix.operator.api.bean;

import java.util.List;

public class BindBatchRequest {
    public String qrCode; // 追溯码
    public List<Goods> list;
}
