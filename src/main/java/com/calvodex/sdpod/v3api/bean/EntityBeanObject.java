package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A record of an entity of the v3 API, as JSON.
 */
public class EntityBeanObject extends JSONObject {
    public EntityBeanObject() {
    }

    public EntityBeanObject(String source) {
        super(source);
    }
}
