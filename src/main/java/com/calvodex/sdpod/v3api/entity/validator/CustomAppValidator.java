/*
 * Checks a custom app entity's locations after the base validator's checks pass. For add and
 * update requests the bean must hold a non-empty "locations" array with unique names. Each entry
 * needs an is_enabled flag, and at least one entry must be enabled. A missing or empty array, or
 * no enabled entry, throws error 4001, while a duplicate name or a missing flag makes validate
 * return false.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomAppValidator extends DefaultEntityValidator{
    public CustomAppValidator(Entity entity) {
        super(entity);
    }
    @Override
    public boolean validate(Map<String, FieldDiff> fieldDiff, EntityBeanObject currentBean, APIRequest request) throws Exception {
        // Base validation runs first, and a false result stops here before any location checks.
        if(!super.validate(fieldDiff,currentBean,request)){
            return false;
        }
        if(request.operation.equals(EntityOperation.ADD) || request.operation.equals(EntityOperation.UPDATE)){
            if(!currentBean.has("locations") || currentBean.getJSONArray("locations").length()==0){
                    throw new SDPAPIException("customwidget.loc.error",4001);
                }
            boolean is_enabled = false;
            HashSet<String> names = new HashSet<>();
            JSONArray locs = currentBean.getJSONArray("locations");
            // Example: [{name:a,is_enabled:false},{name:b,is_enabled:true}] passes because the OR
            // on b leaves is_enabled true.
            for(int i =0,n=locs.length();i<n;i++){
                JSONObject loc = locs.getJSONObject(i);
                
                // add returns false when the name was already seen, so a repeated name fails the
                // whole request.
                if(!names.add(loc.getString("name"))){
                    return false;
                }
                if(!loc.has("is_enabled")){
                    return false;
                }
                // ORs the flags so that once any location is enabled the result stays true.
                is_enabled = loc.getBoolean("is_enabled") || is_enabled;
            }
            if(!is_enabled){
                throw new SDPAPIException("customwidget.loc.error",4001);
            }
        }
        return true;
    }
}
