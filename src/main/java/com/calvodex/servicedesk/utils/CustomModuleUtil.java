package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * Custom modules, kept as custom_module records of the v3 API.
 */
public class CustomModuleUtil {
    /** The custom module of the name ("cm_..."), or null when there is none. */
    public static SDModuleDetail getModuleDetails(String moduleName) throws DataAccessException {
        for (EntityBeanObject module : Entity.getEntity("custom_module").getRecords()) {
            if (moduleName.equals(module.optString("name"))) {
                JSONObject permission = module.optJSONObject("permission");
                return new SDModuleDetail(Long.valueOf(module.getString("id")), permission == null ? null : new CustomPermission(Long.valueOf(permission.getString("id"))));
            }
        }
        return null;
    }
}
