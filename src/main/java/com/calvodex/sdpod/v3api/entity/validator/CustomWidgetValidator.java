/*
 * Validates and prepares a custom widget entity. validate runs the base checks, then requires a
 * non-empty widget list with unique names on add and update. An add must also carry a file and
 * gets a generated unique_key. Module definitions are split up: createModuleMap saves each
 * module's fields and layouts in the request's transient "layouts" value under a "cm_"-prefixed
 * key. updateCustomModule then prefixes the module names the same way, validates and strips the
 * fields, forces the hidden entity type and fills defaults and existing ids. On update,
 * addWidgetIds copies stored widget and location ids onto the incoming entries by name.
 * validateAndPreProcess resolves missing connection ids before the base preprocessing.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.CustomPermission;
import com.zoho.dre.onpremise.util.connection.ConnectionOnpremiseUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomWidgetValidator extends DefaultEntityValidator{
    
    /**
     * Used with matches(), so the whole field_type must equal one listed alternative. "Date" and
     * "Date/Time" both pass, but "date" or "Single Line Text" fail.
     */
    private static final Pattern SUPPORTED_FIELDS = Pattern.compile("Single Line|Multi Line|Decimal|Numeric|Date/Time|Date|Percentage|Attachment|Phone|Html|Url|Email");

    public CustomWidgetValidator(Entity entity) {
        super(entity);
    }
    
    /**
     * Returns true when every widget in the relevant list has a name and no name repeats. With a
     * diff that has no "widgets" key there is nothing to check, so it returns true.
     */
    public static boolean validatewidget(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest){
        JSONArray old_widgets = new JSONArray();
        JSONArray new_widgets = new JSONArray();
        if(diff!=null){
            if(!diff.containsKey("widgets")){
                return true;
            }

            new_widgets = (JSONArray)diff.get("widgets").getNewValue();
            if(!apiRequest.operation.equals(EntityOperation.ADD)){
                old_widgets = (JSONArray) diff.get("widgets").getOldValue();
            }
        }
        else{
            // Without a diff the bean's own widgets are checked, and an empty list fails.
            new_widgets = currentBean.getJSONArray("widgets");
            if(new_widgets.length()==0){
                return false;
            }
        }
        HashSet<String> widget_names = new HashSet<>();

        
        // Example: [{name:A},{name:B},{name:A}] fails on the third entry because add returns
        // false. An entry without a name fails at once.
        for(Object v : new_widgets){
            JSONObject widget = (JSONObject) v;
            if(widget.has("name") && widget_names.add(widget.getString("name"))){
                continue;
            }
            return false;
        }
        
        return true;
    }

    @Override
    public boolean validate(Map<String, FieldDiff> fieldDiff, EntityBeanObject currentBean, APIRequest request) throws Exception {
        if(!super.validate(fieldDiff,currentBean,request)){
            return false;
        }
        if(request.operation.equals(EntityOperation.ADD) || request.operation.equals(EntityOperation.UPDATE)){
            // A missing or empty widget list throws instead of returning false, so the caller gets
            // the error message.
            if(!currentBean.has("widgets") || currentBean.getJSONArray("widgets").length()==0){
                throw new SDPAPIException("customwidget.widget.error",4001);
            }
            if(currentBean.getJSONArray("widgets").length()==0){
                throw new SDPAPIException("customwidget.widget.error",4001,"widgets");
            }
            if(!validatewidget(fieldDiff, currentBean, request)){
                throw new SDPAPIException("customwidget.widget.unique_name",4001,"widgets");
            }
        }
        // A new widget must include a file, otherwise it is rejected with the attachment message.
        if(request.operation.equals(EntityOperation.ADD) && !currentBean.has("file")){
            throw new SDPAPIException("form.attachment.emptymessage",4001,"attachment");
        }
        if(request.operation.equals(EntityOperation.ADD)){
            // A random UUID has 36 characters including four dashes, so the stored key is 32 hex
            // characters.
            currentBean.put("unique_key", StringUtils.replace(UUID.randomUUID().toString(), "-", ""));
        }
        // Both the raw input's custom_widget object and the bean must hold modules. getJSONObject
        // throws if the input has no custom_widget object.
        if(request.inputData.getInputJSON().getJSONObject("custom_widget").has("modules") && currentBean.has("modules")){
            JSONObject fieldsAndLayouts = new JSONObject();
            // Runs before updateCustomModule, so it still sees the unprefixed module names and
            // builds its own "cm_" keys.
            createModuleMap(currentBean.getJSONArray("modules"),fieldsAndLayouts,request.operation);
            request.setTransientValue("layouts",fieldsAndLayouts);
        }
        addWidgetIds(fieldDiff, currentBean, request);
        // Module processing runs on every add, but on update only when modules are in the diff.
        if((fieldDiff!=null && fieldDiff.containsKey("modules")) || request.operation.equals(EntityOperation.ADD)){
            updateCustomModule(currentBean,request.operation);
        }
        return true;
    }
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception{
        // Each connection without an id is looked up by its connectionLinkName, and the id from
        // its "connection" object is stored. Any failure in the lookup or in reading the result
        // becomes error 4001 customwidget.invalid.connection. The array is then written back
        // before the base preprocessing runs.
        JSONArray connections = newBean.optJSONArray("connections");
        if(connections!=null){
            for(int i=0,n=connections.length();i<n;i++){
                try{
                    if(!connections.getJSONObject(i).has("id")){
                        String connectionName = connections.getJSONObject(i).optString("connectionLinkName");
                        JSONObject connectionObject = ConnectionOnpremiseUtil.getConnectionInfo(connectionName);
                        connections.getJSONObject(i).put("id", connectionObject.getJSONObject("connection").getLong("id"));
                    }
                }
                catch(Exception e){
                    throw new SDPAPIException("customwidget.invalid.connection", 4001);
                }
            }
            newBean.put("connections",connections);
        }
        super.validateAndPreProcess(oldBean, newBean);
    }
    /**
     * Only acts on updates that change widgets. It maps each stored widget name to its id and each
     * "widgetName_locationName" to its location id. Example: stored widget W (id 5) with location
     * L (id 9) gives {W:5} and {W_L:9}.
     */
    private void addWidgetIds(Map<String, FieldDiff> fieldDiff, EntityBeanObject currentBean, APIRequest request){
        if(request.operation == EntityOperation.UPDATE && fieldDiff.containsKey("widgets")){
            HashMap<String, Long> widgets_map = new HashMap<>();
            HashMap<String, Long> locations_map = new HashMap<>();
            JSONArray widgets = ((JSONArray)fieldDiff.get("widgets").getOldValue());
            widgets.forEach(val->{
                JSONObject widget = (JSONObject) val;
                widgets_map.put(widget.getString("name"), widget.getLong("id"));
                widget.getJSONArray("locations").forEach(location->{
                    JSONObject loc = (JSONObject) location;
                    locations_map.put(widget.getString("name")+"_"+loc.getString("name"), loc.getLong("id"));
                });
            });
            UpdateWidgetFromMap(currentBean,widgets_map,locations_map);
        }
    }

    /**
     * -1 marks a name with no stored id, so such widgets and locations are left without an id.
     * Example with the maps above: incoming W gets id 5 and its location L gets id 9, while a new
     * location M under W gets no id.
     */
    public  void UpdateWidgetFromMap(EntityBeanObject entityJSON, HashMap<String, Long> widgets_map, HashMap<String, Long> locations_map) {
        entityJSON.getJSONArray("widgets").forEach(widgets -> {
            JSONObject widget = (JSONObject) widgets;
            Long id = widgets_map.getOrDefault(widget.getString("name"), Long.valueOf(-1));
            if(id != -1){
                widget.put("id", id);
            }
            if(widget.has("locations")){
            	widget.getJSONArray("locations").forEach(val2-> {
                    JSONObject loc = (JSONObject) val2;
                    Long loc_id = locations_map.getOrDefault(widget.getString("name")+"_"+loc.getString("name"), Long.valueOf(-1));
                    if(loc_id != -1){
                        loc.put("id", loc_id);
                    }
                });
            	
            }
        });
    }

    private void createModuleMap(JSONArray modules,JSONObject fieldsAndLayouts,EntityOperation operation) throws SDPAPIException, Exception{
        for(Object module : modules){
            JSONObject mod = (JSONObject) module;
            // opt returns null for an absent key, and org.json's put drops a key given null, so
            // missing fields or layouts are simply left out of the saved entry.
            fieldsAndLayouts.put("cm_"+mod.getString("name"),new JSONObject().put("fields",mod.opt("fields")).put("layouts",mod.opt("layouts")));
            // Layouts are removed from the module itself, so they stay only in the transient map.
            mod.remove("layouts");
            
        }
    }

    private void updateCustomModule(EntityBeanObject currbean, EntityOperation operation) throws SDPAPIException, Exception{
        if(!currbean.has("modules")){
            return;
        }
        // Changes the bean's module objects in place, so later processing sees the prefixed names
        // and defaults.
        JSONArray modules = currbean.getJSONArray("modules");
        for(Object module : modules){
            JSONObject mod = (JSONObject) module;
            // Prefixes the name, so module "asset" becomes "cm_asset", matching the keys
            // createModuleMap built.
            mod.put("name", "cm_" + mod.getString("name"));
            // An add needs at least one field, and every operation needs validatefields to pass.
            // Either failure throws 4001 for "fields".
            if((EntityOperation.ADD.equals(operation) && (!mod.has("fields") || mod.getJSONArray("fields").length()==0)) || !validatefields(mod)){
                throw new SDPAPIException(4001, "fields");
            }
            if(!mod.has("entity_type")){
                //missing entity type defaults to hidden
                mod.put("entity_type", CustomModuleConstants.CustomEntityType.HIDDEN.name());
            }
            // Only the hidden entity type is accepted, whether given or filled in just above.
            if(!mod.getString("entity_type").equals(CustomModuleConstants.CustomEntityType.HIDDEN.name())){
                throw new SDPAPIException(4001, "modules");
            }
            // Fields are dropped only after validation, so the stored module does not carry them.
            mod.remove("fields");
            if(!mod.has("status")){
                // Without a status, a new bean object with name and internal_name "Draft" and id 1
                // is attached.
                mod.put("status",this.entity.getNewBeanObject().put("name","Draft").put("id", new Long(1)).put("internal_name", "Draft"));
            }
            if(mod.has("entity_type") && !mod.getString("entity_type").equals(CustomModuleConstants.CustomEntityType.HIDDEN.name())){
                throw new SDPAPIException(4001, "modules");
            }
            // On update the existing module is looked up by its prefixed name. When found, its id
            // and its permission id are copied onto the module, and api_plural_name is removed.
            if(operation.equals(EntityOperation.UPDATE)){
                SDModuleDetail curr_custom_module =  CustomModuleUtil.getModuleDetails(mod.getString("name"));
                if(curr_custom_module!=null){
                    CustomPermission permission = curr_custom_module.getModulePermission();
                    mod.put("id",curr_custom_module.getId());
                    if(mod.has("permission") && permission!=null){
                        mod.getJSONObject("permission").put("id",permission.getId());
                    }
                    mod.remove("api_plural_name");
                }
            }
        }
    }

    /**
     * A module without fields passes. Otherwise each field needs a unique name (a repeat throws
     * with that name) and a supported field_type. Exactly one field must be marked not nullable:
     * nullable false inside additional_attributes, with true assumed when absent. Example: [A
     * nullable false, B] passes; two non-nullable fields or none fail.
     */
    private boolean validatefields(JSONObject mod) throws Exception {
        if(!mod.has("fields")){
            return true;
        }
        boolean has_primary = false;
        HashSet<String> field_names = new HashSet<>();
        for(Object obj : mod.getJSONArray("fields")){
        	JSONObject field = (JSONObject) obj;
            if(field_names.contains(field.getString("name"))){
                throw new SDPAPIException("customwidget.duplicate.field",new Object[] {field.getString("name")},4001, "fields");
            }
            if(!field.has("field_type") || !SUPPORTED_FIELDS.matcher(field.getString("field_type")).matches()){
                return false;
            }
            else{
                field_names.add(field.getString("name"));
            }
            if(field.has("additional_attributes") && !field.getJSONObject("additional_attributes").optBoolean("nullable",true)){
                if(has_primary){
                    return false;
                }
                else{
                    has_primary = true;
                }
            }
        }
        return has_primary;
    }
}
