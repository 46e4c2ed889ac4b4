package com.calvodex.sdpod.v3api;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The old and new value of a top-level field that a request changes.
 */
public class FieldDiff {
    private final Object oldValue;
    private final Object newValue;

    public FieldDiff(Object oldValue, Object newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    /** The fields of newBean whose value differs from oldBean's; every field when oldBean is null. */
    public static Map<String, FieldDiff> getDiff(JSONObject oldBean, JSONObject newBean) {
        Map<String, FieldDiff> diff = new HashMap<>();
        for (String field : newBean.keySet()) {
            Object oldValue = oldBean == null ? null : oldBean.opt(field);
            if (oldValue == null || !new JSONArray().put(oldValue).similar(new JSONArray().put(newBean.get(field)))) {
                diff.put(field, new FieldDiff(oldValue, newBean.get(field)));
            }
        }
        return diff;
    }
}
