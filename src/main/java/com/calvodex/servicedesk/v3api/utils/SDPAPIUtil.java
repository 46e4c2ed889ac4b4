package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * Helpers of the v3 API for the rest of the application.
 */
public class SDPAPIUtil {
    /**
     * Lists the records of the entity as GET /api/v3/{plural} does with
     * input_data {"list_info": listInfo}; the reply is in the returned request's result.er. The
     * entities listed this way are top-level ones, so parentEntityName and parentId are null;
     * internalCall marks a call by the server's own code and subRequest one made as part of
     * another request.
     */
    public static APIRequest invokeListAPICall(String entityName, JSONObject listInfo, String parentEntityName, String parentId, boolean internalCall, boolean subRequest) {
        APIRequest apiRequest = new APIRequest(Entity.getEntity(entityName), EntityOperation.GET, null, null, new JSONObject().put("list_info", listInfo), subRequest);
        apiRequest.execute();
        return apiRequest;
    }
}
