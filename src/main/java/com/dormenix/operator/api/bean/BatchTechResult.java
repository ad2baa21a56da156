/*
 * A batch's id, code and product name, with its list of BatchTech steps.
 */
package com.dormenix.operator.api.bean;

import java.util.List;

public class BatchTechResult {
    public long produceBatchId;
    public String produceBatchCode;
    public List<BatchTech> list;
    public String productName;
}
