/*
 * A named operation whose type is IN (1) or OUT (2).
 */
package com.dormenix.operator.api.bean;

public class TrackOperation {
    public static final int IN = 1;
    public static final int OUT = 2;

    public String name;
    public int type;
}
