/*
 * Wraps a list of DetailTech steps.
 */
package com.dormenix.operator.api.bean;

import java.util.List;

public class DetailTechResult {
    public List<DetailTech> list;
}
