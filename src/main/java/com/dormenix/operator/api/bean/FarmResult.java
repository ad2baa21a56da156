/*
 * Holds an ok flag and a message, both set only through the constructor.
 */
package com.dormenix.operator.api.bean;

public class FarmResult {
    public boolean ok;
    public String msg;

    public FarmResult(boolean ok, String msg) {
        this.ok = ok;
        this.msg = msg;
    }
}
