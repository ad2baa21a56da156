/*
 * Holds a list of MaterialMenuItem entries and renders itself as JSON.
 */
package com.dormenix.operator.api.bean;

import android.support.annotation.NonNull;

import com.google.gson.Gson;

import java.util.List;

public class MenuList {
    public List<MaterialMenuItem> menuList;

    public MenuList(List<MaterialMenuItem> list) {
        this.menuList = list;
    }

    /**
     * Builds a new Gson for each call. The output looks like {"menuList":[...]}; with Gson's
     * defaults, a null list gives {}.
     */
    @Override
    @NonNull
    public String toString() {
        return new Gson().toJson(this);
    }
}
