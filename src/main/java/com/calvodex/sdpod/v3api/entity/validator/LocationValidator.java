/*
 * Validates a location entity's name and enabled state, then defers to the base validator last.
 * The part of the name before the first dot is checked by ValidateLocation. A "cm_" prefix needs
 * an existing custom module. "space_campus" needs the Space module enabled and the helpdesk portal
 * short name "facility". On a direct update, a location cannot be disabled when the app's location
 * mapping lists only one entry.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.CustomWidgetUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.Map;

import org.json.JSONObject;

public class LocationValidator extends DefaultEntityValidator{

    public LocationValidator(Entity entity) {
        super(entity);
    }
    
    /**
     * Any name other than the two checked cases passes without a check.
     */
    public void ValidateLocation(String loc) throws Exception{
        if(loc.startsWith("cm_") && CustomModuleUtil.getModuleDetails(loc) == null){
            throw new SDPAPIException("customwidget.loc.error",4001);
        }
        if(loc.equals("space_campus") && (!ServiceDeskUtil.getInstance().isModuleEnabled("Space") || !"facility".equalsIgnoreCase(MDHSettings.getInstance().getPortalShortNameForHelpdesk()))){
        	throw new SDPAPIException("customwidget.loc.error",4001);
        }
    }
    
    @Override
    public boolean validate(Map<String, FieldDiff> fieldDiff, EntityBeanObject currentBean, APIRequest request)
            throws Exception {
        if(request.operation.equals(EntityOperation.ADD)){
            // The dot is escaped because split takes a regex. Example: "cm_assets.details" gives
            // "cm_assets" as the first element checked.
            String[] locs = currentBean.getString("name").split("\\.");
            this.ValidateLocation(locs[0]);
        }
        else if(request.operation.equals(EntityOperation.UPDATE) && fieldDiff.containsKey("name")){
            String[] locs = fieldDiff.get("name").getNewValue().toString().split("\\.");
            this.ValidateLocation(locs[0]);
        }
        // Sub-requests skip this check, so only direct updates are blocked from disabling the last
        // location.
        if(request.operation.equals(EntityOperation.UPDATE) && !request.isSubRequest()){
            String app_id = currentBean.getJSONObject("custom_app").getString("id");
            JSONObject loc_mapping = CustomWidgetUtil.getInstance().getCustomAppDetails().getJSONObject("locationMapping");
            // Example: if the app's id maps to a one-entry array and is_enabled is false, the
            // update is rejected with error 4001.
            if(loc_mapping.getJSONArray(app_id).length() == 1 && !currentBean.getBoolean("is_enabled")){
                throw new SDPAPIException("customwidget.loc.error",4001);
            }
        }
        return super.validate(fieldDiff, currentBean, request);
    }
    
}
