package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Custom apps' locations and the custom modules of custom widgets.
 */
public class CustomWidgetUtil {
    private static CustomWidgetUtil customWidgetUtil = new CustomWidgetUtil();

    public static CustomWidgetUtil getInstance() {
        return customWidgetUtil;
    }

    /** {"locationMapping":{"<app id>":[names of the app's enabled locations]}} */
    public JSONObject getCustomAppDetails() throws DataAccessException {
        JSONObject locationMapping = new JSONObject();
        for (EntityBeanObject app : Entity.getEntity("custom_app").getRecords()) {
            JSONArray enabled = new JSONArray();
            for (Object location : app.optJSONArray("locations", new JSONArray())) {
                if (((JSONObject) location).optBoolean("is_enabled")) {
                    enabled.put(((JSONObject) location).getString("name"));
                }
            }
            locationMapping.put(app.getString("id"), enabled);
        }
        return new JSONObject().put("locationMapping", locationMapping);
    }

    /**
     * Stores each module of a widget as the custom_module record of its name (a new one, or the
     * one that exists, into which what is sent is merged: what is not sent stays), with the fields
     * and layouts sent for it (fieldsAndLayouts, by module name), and gives the module that record's id.
     */
    public void saveCustomModules(JSONArray modules, JSONObject fieldsAndLayouts) throws DataAccessException {
        for (Object each : modules) {
            JSONObject module = (JSONObject) each;
            EntityBeanObject record = new EntityBeanObject(module.toString());
            JSONObject sent = fieldsAndLayouts.getJSONObject(module.getString("name"));
            record.put("fields", sent.opt("fields"));
            record.put("layouts", sent.opt("layouts"));
            SDModuleDetail existing = CustomModuleUtil.getModuleDetails(module.getString("name"));
            if (existing != null) {
                EntityBeanObject stored = Entity.getEntity("custom_module").getRecord(existing.getId().toString());
                for (String key : record.keySet()) {
                    stored.put(key, record.get(key));
                }
                record = stored;
            }
            Entity.getEntity("custom_module").saveRecord(existing == null ? null : existing.getId().toString(), record);
            module.put("id", record.getString("id"));
        }
    }
}
