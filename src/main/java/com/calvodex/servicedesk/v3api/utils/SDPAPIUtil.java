package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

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

    /** Logs a file that a request wrote (isWrite) or read: where, how large, by whom and from where. */
    public static void logFileIO(String requestPath, String filePath, long size, String parentDir, Long userId, String operation, String clientIp, boolean isWrite) {
        Logger.getLogger(SDPAPIUtil.class.getName()).log(Level.INFO, "{0}: file {1} {2} ({3} bytes, in {4}) for {5} by user {6} from {7}",
            new Object[]{operation, filePath, isWrite ? "written" : "read", size, parentDir, requestPath, userId, clientIp});
    }

    public static String getClientIP(HttpServletRequest request) {
        return request.getRemoteAddr();
    }
}
