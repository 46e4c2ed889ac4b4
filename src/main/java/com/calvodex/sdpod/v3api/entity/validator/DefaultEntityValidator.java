package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

/**
 * The validation every entity gets; the validators of particular entities add their own checks.
 */
public class DefaultEntityValidator {
    protected Entity entity;

    public DefaultEntityValidator(Entity entity) {
        this.entity = entity;
    }

    /** On update, fills the fields that the new bean leaves out from the stored one (oldBean). */
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        if (oldBean != null) {
            for (String field : oldBean.keySet()) {
                if (!newBean.has(field)) {
                    newBean.put(field, oldBean.get(field));
                }
            }
        }
    }

    /** Any bean is valid here. */
    public boolean validate(Map<String, FieldDiff> fieldDiff, EntityBeanObject currentBean, APIRequest request) throws Exception {
        return true;
    }
}
