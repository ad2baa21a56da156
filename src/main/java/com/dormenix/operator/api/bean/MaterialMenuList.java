/*
 * MenuList subclass that only passes its list to the parent constructor and serializes itself to
 * JSON.
 */
package com.dormenix.operator.api.bean;

import android.support.annotation.NonNull;

import com.google.gson.Gson;

import java.util.List;

public class MaterialMenuList extends MenuList {

    /**
     * The list is kept in the inherited menuList field.
     */
    public MaterialMenuList(List<MaterialMenuItem> list) {
        super(list);
    }

    /**
     * Gson includes the inherited menuList field, so the output matches MenuList's.
     */
    @Override
    @NonNull
    public String toString() {
        return new Gson().toJson(this);
    }
}
