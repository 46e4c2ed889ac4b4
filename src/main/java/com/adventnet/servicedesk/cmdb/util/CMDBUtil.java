package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.CITypesForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.UserTransaction;

import org.json.JSONObject;

/**
 * The CMDB: CI types and their hierarchy, attributes of CI types and of relationships, CIs and
 * their relationships.
 */
public class CMDBUtil {
    private static Logger logger = Logger.getLogger(CMDBUtil.class.getName());
    private static CMDBUtil cmdbUtil = new CMDBUtil();

    /** Database work that runs in one transaction. */
    private interface TransactionWork {
        void run() throws Exception;
    }

    public static CMDBUtil getInstance() {
        return cmdbUtil;
    }

    /** Criteria: the table's column equals the value. */
    private static Criteria equal(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, 0);
    }

    /** Runs the work in a transaction; rolls it back and rethrows when the work fails. */
    private static void inTransaction(String operation, TransactionWork work) throws Exception {
        UserTransaction transaction = ResourcesUtil.getInstance().getUserTransaction();
        transaction.begin();
        try {
            work.run();
            transaction.commit();
        } catch (Exception e) {
            ServiceDeskUtil.rollback(operation);
            throw e;
        }
    }

    /** The CMDB module is enabled and the current user is a technician. */
    public boolean isCMDBEnabled(HttpServletRequest request) {
        return ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && ServiceDeskUtil.getInstance().isTechnician();
    }

    public Long getCITypeId(String ciTypeName) throws DataAccessException {
        return (Long) DBUtilities.getInstance().getResultObject("CIType", equal("CIType", "TYPENAME", ciTypeName), "TYPEID");
    }

    /** The current name of the CI type first named originalName. */
    public String getEditedCIType(String originalName) throws DataAccessException {
        return (String) DBUtilities.getInstance().getResultObject("CIType", equal("CIType", "ORIGINALNAME", originalName), "TYPENAME");
    }

    /**
     * Every CI type, depth first from the root types and each type's children by name, as maps of
     * TYPEID, TYPENAME, LEVEL (0 for a root) and ISVISIBLE.
     */
    public ArrayList getAllCITypeAsTree() throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CIType"));
        query.addSelectColumn(Column.getColumn("CIType", "*"));
        query.addSelectColumn(Column.getColumn("CITypeHierarchy", "*"));
        query.addJoin(new Join("CIType", "CITypeHierarchy", new String[]{"TYPEID"}, new String[]{"TYPEID"}, 1));
        DataObject ciTypes = DataAccessUtil.getInstance().get(query);
        ArrayList tree = new ArrayList();
        addChildCITypes(ciTypes, null, 0, tree);
        return tree;
    }

    private void addChildCITypes(DataObject ciTypes, Long parentTypeId, int level, ArrayList tree) {
        TreeMap<String, Row> children = new TreeMap<String, Row>(String.CASE_INSENSITIVE_ORDER);
        Iterator rows = ciTypes.getRows("CIType");
        while (rows.hasNext()) {
            Row ciType = (Row) rows.next();
            Row hierarchy = ciTypes.getRow("CITypeHierarchy", equal("CITypeHierarchy", "TYPEID", ciType.get("TYPEID")));
            if (Objects.equals(parentTypeId, hierarchy == null ? null : hierarchy.get("PARENTTYPEID"))) {
                children.put((String) ciType.get("TYPENAME"), ciType);
            }
        }
        for (Row ciType : children.values()) {
            Map node = new HashMap();
            node.put("TYPEID", ciType.get("TYPEID"));
            node.put("TYPENAME", ciType.get("TYPENAME"));
            node.put("LEVEL", level);
            node.put("ISVISIBLE", ciType.get("ISVISIBLE"));
            tree.add(node);
            addChildCITypes(ciTypes, (Long) ciType.get("TYPEID"), level + 1, tree);
        }
    }

    /** The hidden CI types (ISVISIBLE false), as getAllCITypeAsTree gives them. */
    public List getHiddenCITypesListView() throws DataAccessException {
        List hidden = new ArrayList();
        for (Object ciType : getAllCITypeAsTree()) {
            if (Boolean.FALSE.equals(((Map) ciType).get("ISVISIBLE"))) {
                hidden.add(ciType);
            }
        }
        return hidden;
    }

    /** Shows (isVisible) or hides the CI types; the reply's "message" tells what was done. */
    public JSONObject visibleCITypes(Long[] ciTypeIds, boolean isVisible) throws DataAccessException {
        DBUtilities.getInstance().updateColumnStatus("CIType", "ISVISIBLE", isVisible, new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeIds, 8));
        JSONObject result = new JSONObject();
        result.put("message", ciTypeIds.length + " CI type(s) " + (isVisible ? "made visible." : "hidden."));
        return result;
    }

    /**
     * Why the CI type cannot simply be deleted: it is a default type, it has child types, or (with
     * countCIs) how many of its CIs would go with it. Null when nothing stands in the way.
     */
    public String getDeleteCITypePopUpContent(Long ciTypeId, boolean countCIs) throws DataAccessException {
        Row ciType = DataAccessUtil.getInstance().get("CIType", equal("CIType", "TYPEID", ciTypeId)).getFirstRow("CIType");
        String name = (String) ciType.get("TYPENAME");
        if (Boolean.TRUE.equals(ciType.get("ISDEFAULT"))) {
            return name + " is a default CI type and cannot be deleted.";
        }
        if (DataAccessUtil.getInstance().get("CITypeHierarchy", equal("CITypeHierarchy", "PARENTTYPEID", ciTypeId)).containsTable("CITypeHierarchy")) {
            return name + " has child CI types. Delete or move them first.";
        }
        if (countCIs) {
            int count = 0;
            Iterator cis = DataAccessUtil.getInstance().get("CI", equal("CI", "CITYPEID", ciTypeId)).getRows("CI");
            for (; cis.hasNext(); cis.next()) {
                count++;
            }
            if (count > 0) {
                return count + " CI(s) of the type " + name + " will be deleted with it.";
            }
        }
        return null;
    }

    /**
     * Deletes the CI type with its hierarchy row, its attribute links and its CIs. The reply's
     * status is success, or failure with the message why it cannot be deleted.
     */
    public JSONObject deleteCIType(Long ciTypeId) throws Exception {
        JSONObject result = new JSONObject();
        String reason = getDeleteCITypePopUpContent(ciTypeId, false);
        if (reason != null) {
            result.put("status", "failure");
            result.put("message", reason);
            return result;
        }
        inTransaction("While deleting CI type " + ciTypeId, () -> {
            ResourcesUtil.getInstance().delete(equal("CI", "CITYPEID", ciTypeId));
            ResourcesUtil.getInstance().delete(equal("CITypeAttributes", "TYPEID", ciTypeId));
            ResourcesUtil.getInstance().delete(equal("CITypeHierarchy", "TYPEID", ciTypeId));
            ResourcesUtil.getInstance().delete(equal("CIType", "TYPEID", ciTypeId));
        });
        logger.log(Level.INFO, "CI type {0} deleted", ciTypeId);
        result.put("status", "success");
        result.put("message", "The CI type has been deleted.");
        return result;
    }

    /**
     * Adds the CI type of the form, or updates the one the request's ciTypeID names, under the
     * form's parent type. Map to is a product type id (MAPTO) or else another mapping (OTHERMAPTO;
     * "SupportGroup" is stored as "groups"). A name in use already throws DataAccessException.
     */
    public Long saveCIType(CITypesForm ciTypeForm, HttpServletRequest request) throws Exception {
        String mapTo = ciTypeForm.getMapTo() == null ? "" : ciTypeForm.getMapTo();
        Long mapToId = mapTo.matches("\\d+") ? new Long(mapTo) : null;
        String otherMapTo = mapToId != null || "".equals(mapTo) ? null : "SupportGroup".equals(mapTo) ? "groups" : mapTo;
        String parent = ciTypeForm.getParentCIType();
        Row hierarchyRow = null;
        if (parent != null && !"".equals(parent)) {
            hierarchyRow = new Row("CITypeHierarchy");
            hierarchyRow.set("PARENTTYPEID", new Long(parent));
        }
        String ciTypeID = request.getParameter("ciTypeID");
        if (ciTypeID == null || "".equals(ciTypeID)) {
            Row ciTypeRow = new Row("CIType");
            ciTypeRow.set("TYPENAME", ciTypeForm.getCiType());
            ciTypeRow.set("DESCRIPTION", ciTypeForm.getDescription());
            ciTypeRow.set("MAPTO", mapToId);
            ciTypeRow.set("OTHERMAPTO", otherMapTo);
            DataObject ciTypeDO = ResourcesUtil.getInstance().constructDataObject();
            ciTypeDO.addRow(ciTypeRow);
            if (hierarchyRow != null) {
                ciTypeDO.addRow(hierarchyRow);
            }
            ResourcesUtil.getInstance().add(ciTypeDO);
            return (Long) ciTypeRow.get("TYPEID");
        }
        Long ciTypeId = new Long(ciTypeID);
        Row parentRow = hierarchyRow;
        inTransaction("While saving CI type " + ciTypeId, () -> {
            Criteria ciTypeCr = equal("CIType", "TYPEID", ciTypeId);
            DBUtilities.getInstance().updateColumnStatus("CIType", "TYPENAME", ciTypeForm.getCiType(), ciTypeCr);
            DBUtilities.getInstance().updateColumnStatus("CIType", "DESCRIPTION", ciTypeForm.getDescription(), ciTypeCr);
            DBUtilities.getInstance().updateColumnStatus("CIType", "MAPTO", mapToId, ciTypeCr);
            DBUtilities.getInstance().updateColumnStatus("CIType", "OTHERMAPTO", otherMapTo, ciTypeCr);
            ResourcesUtil.getInstance().delete(equal("CITypeHierarchy", "TYPEID", ciTypeId));
            if (parentRow != null) {
                parentRow.set("TYPEID", ciTypeId);
                DataObject hierarchyDO = ResourcesUtil.getInstance().constructDataObject();
                hierarchyDO.addRow(parentRow);
                ResourcesUtil.getInstance().add(hierarchyDO);
            }
        });
        return ciTypeId;
    }

    /** A restricted user may see a CI of their sites (see ServiceDeskUtil.isSiteAllowed). */
    public boolean isUserAllowedForCI(Long userId, Long ciId) throws DataAccessException {
        Row ciRow = DataAccessUtil.getInstance().get("CI", equal("CI", "CIID", ciId)).getFirstRow("CI");
        return ciRow != null && ServiceDeskUtil.getInstance().isSiteAllowed(userId, (Long) ciRow.get("SITEID"));
    }

    /** Deletes the relationship with its attributes and their values. */
    public static String delRelAndAtt(Long relID) throws Exception {
        inTransaction("While deleting relationship " + relID, () -> {
            Iterator links = DataAccessUtil.getInstance().get("RelAttributes", equal("RelAttributes", "RELATIONSHIPID", relID)).getRows("RelAttributes");
            while (links.hasNext()) {
                deleteAttributes(relID, (Long) ((Row) links.next()).get("ATTRIBUTEID"), false);
            }
            ResourcesUtil.getInstance().delete(equal("RelAttributeValues", "PRIMARYKEYID", relID));
            ResourcesUtil.getInstance().delete(equal("CIRelationships", "RELATIONSHIPID", relID));
        });
        return "Success";
    }

    /**
     * Unlinks the attribute from the CI type (isCIType) or from the relationship, with the
     * relationship's value of it. An attribute no longer linked anywhere goes with its values and
     * pick-list values.
     */
    public static void deleteAttributes(Long id, Long attributeId, boolean isCIType) throws DataAccessException {
        if (isCIType) {
            ResourcesUtil.getInstance().delete(equal("CITypeAttributes", "TYPEID", id).and(equal("CITypeAttributes", "ATTRIBUTEID", attributeId)));
        } else {
            ResourcesUtil.getInstance().delete(equal("RelAttributes", "RELATIONSHIPID", id).and(equal("RelAttributes", "ATTRIBUTEID", attributeId)));
            ResourcesUtil.getInstance().delete(equal("RelAttributeValues", "PRIMARYKEYID", id).and(equal("RelAttributeValues", "ATTRIBUTEID", attributeId)));
        }
        for (String link : new String[]{"CITypeAttributes", "RelAttributes"}) {
            if (DataAccessUtil.getInstance().get(link, equal(link, "ATTRIBUTEID", attributeId)).containsTable(link)) {
                return;
            }
        }
        for (String table : new String[]{"CIAttributeValues", "RelAttributeValues", "PicklistValues", "Attributes"}) {
            ResourcesUtil.getInstance().delete(equal(table, "ATTRIBUTEID", attributeId));
        }
    }
}
