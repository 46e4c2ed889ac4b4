/*
 * Turns each GET, POST or PUT under its mapping into one APIRequest and writes that request's
 * reply as JSON. handle() derives the entity, record id and parent id from the path and reads the
 * input. It builds a failure reply itself when the URL or input is rejected before any request
 * exists.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * The v3 API on /api/v3/*: POST /{plural} adds, PUT /{plural}/{id} updates,
 * PUT /{parent plural}/{parent id}/{plural}/{id} updates an item of a parent record, GET /{plural}
 * lists. The parameter input_data, or else the body, holds the input JSON. The reply's HTTP status
 * is its status code divided by ten.
 */
public class APIServlet extends HttpServlet {
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        handle(request, response, EntityOperation.GET);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        handle(request, response, EntityOperation.ADD);
    }

    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
        handle(request, response, EntityOperation.UPDATE);
    }

    private void handle(HttpServletRequest request, HttpServletResponse response, EntityOperation operation) throws IOException {
        // Empty segments are dropped, so a trailing slash is ignored; a null path info gives no
        // segments.
        String[] path = StringUtils.split(StringUtils.defaultString(request.getPathInfo()), '/');
        String input = request.getParameter("input_data");
        if (input == null) {
            input = IOUtils.toString(request.getReader());
        }
        APIRequest.EntityResult er = new APIRequest.EntityResult();
        try {
            // With four segments, the third names the entity; for example,
            // /custom_apps/5/locations/2 gives locations.
            Entity entity = Entity.getEntityByPluralName(path.length == 4 ? path[2] : path.length > 0 ? path[0] : null);
            Entity parent = entity == null ? null : entity.getParent();
            boolean nested = path.length == 4 && operation == EntityOperation.UPDATE && parent != null && parent.getPluralName().equals(path[0]);
            // Outside the nested form, the entity must have no parent and the path exactly one
            // segment, or two for an update.
            if (entity == null || !nested && (parent != null || path.length != (operation == EntityOperation.UPDATE ? 2 : 1))) {
                throw new SDPAPIException("sdp.api.invalid.url", 4000);
            }
            // The record id is the last segment; blank input parses as {}.
            APIRequest apiRequest = new APIRequest(entity, operation, operation == EntityOperation.UPDATE ? path[path.length - 1] : null, nested ? path[1] : null,
                new JSONObject(StringUtils.defaultIfBlank(input, "{}")), false);
            apiRequest.execute();
            er = apiRequest.result.er;
        } catch (Exception e) {
            // Malformed input JSON fails here as a JSONException and is reported as invalid input.
            er.setFailure(operation, e);
        }
        JSONObject reply = er.getResultJSON(operation);
        // Status codes map to HTTP by dividing by ten: 2000 to 200, 4000 to 400, 5000 to 500.
        response.setStatus(reply.getJSONObject("response_status").getInt("status_code") / 10);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(reply.toString());
    }
}
