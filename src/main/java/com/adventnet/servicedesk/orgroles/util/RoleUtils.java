/*
 * Replaces the organization-role associations of one admin-entity record with a posted list, and
 * finds the department id of a department's CI. A single shared instance serves both methods, and
 * neither keeps state between calls.
 */
package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Organization roles held by users for admin entities: v3 records "<entity>_role_association"
 * {<entity>:{id}, org_role:{id, name}, user:{id, name}}.
 */
public class RoleUtils {
    private static RoleUtils roleUtils = new RoleUtils();

    public static RoleUtils getInstance() {
        return roleUtils;
    }

    /** Replaces the role associations of the entity's record id with data's role_associations. */
    public void updateAdminEntity(String entityName, Long id, JSONObject data) throws DataAccessException {
        // The association records of every entity share one "<entity>_role_association" store, so
        // this record's ones are picked out by their entity link.
        Entity associations = Entity.getEntity(entityName + "_role_association");
        for (EntityBeanObject record : associations.getRecords()) {
            // The ids inside records are strings, so the Long is compared in string form; for
            // example, id 42 matches {"id":"42"}.
            if (id.toString().equals(record.getJSONObject(entityName).getString("id"))) {
                associations.deleteRecord(record.getString("id"));
            }
        }
        // New associations are saved only after all old ones are deleted, so an empty array leaves
        // the record with no roles.
        JSONArray roleAssociations = data.getJSONArray("role_associations");
        for (int i = 0; i < roleAssociations.length(); i++) {
            EntityBeanObject record = new EntityBeanObject(roleAssociations.getJSONObject(i).toString());
            // The posted id is dropped and the entity link is forced to this record, so each
            // posted association is stored as this record's own.
            record.remove("id");
            record.put(entityName, new JSONObject().put("id", id.toString()));
            associations.saveRecord(null, record);
        }
    }

    /**
     * Returns the DEPTID of the PortalDepartments row whose CIID equals ciId, or null when no row
     * matches.
     */
    public Long getDeptIdFromCiid(Long ciId) throws DataAccessException {
        return (Long) DBUtilities.getInstance().getResultObject("PortalDepartments", new Criteria(Column.getColumn("PortalDepartments", "CIID"), ciId, 0), "DEPTID");
    }
}
