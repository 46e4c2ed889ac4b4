package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.form.AddRelationshipForWSForm;
import com.adventnet.servicedesk.cmdb.form.CITypesForm;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.form.DepartmentDefForm;
import com.adventnet.servicedesk.setup.form.QueueDefForm;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.ServiceDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The CMDB: CI types and their hierarchy, attributes of CI types and of relationships, CIs and
 * their relationships.
 */
public class CMDBUtil {
    private static Logger logger = Logger.getLogger(CMDBUtil.class.getName());
    private static CMDBUtil cmdbUtil = new CMDBUtil();

    public static CMDBUtil getInstance() {
        return cmdbUtil;
    }

    /** Criteria: the table's column equals the value. */
    private static Criteria equal(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, 0);
    }

    /** Adds the rows in one go; rows of later tables take the keys generated for earlier ones. */
    private static DataObject addRows(Row... rows) throws DataAccessException {
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        for (Row row : rows) {
            dataObject.addRow(row);
        }
        return ResourcesUtil.getInstance().add(dataObject);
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
     * Why the CI type cannot be deleted: it is a default type or it has child types; else, unless
     * refusalsOnly, how many of its CIs would go with it. Null when there is nothing to say.
     */
    public String getDeleteCITypePopUpContent(Long ciTypeId, boolean refusalsOnly) throws DataAccessException {
        Row ciType = DataAccessUtil.getInstance().get("CIType", equal("CIType", "TYPEID", ciTypeId)).getFirstRow("CIType");
        if (ciType == null) {
            throw new DataAccessException("No CI type with id " + ciTypeId);
        }
        String name = (String) ciType.get("TYPENAME");
        if (Boolean.TRUE.equals(ciType.get("ISDEFAULT"))) {
            return name + " is a default CI type and cannot be deleted.";
        }
        if (DataAccessUtil.getInstance().get("CITypeHierarchy", equal("CITypeHierarchy", "PARENTTYPEID", ciTypeId)).containsTable("CITypeHierarchy")) {
            return name + " has child CI types. Delete or move them first.";
        }
        if (!refusalsOnly) {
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
     * Deletes the CI type with its hierarchy row, its attribute links and its CIs, with their
     * relationships (both ways), attribute values and instance attributes. A type that cannot be
     * deleted (a default type, one with child types) throws ServiceDeskException with the reason.
     */
    public JSONObject deleteCIType(Long ciTypeId) throws Exception {
        JSONObject result = new JSONObject();
        String reason = getDeleteCITypePopUpContent(ciTypeId, true);
        if (reason != null) {
            throw new ServiceDeskException(reason);
        }
        ResourcesUtil.getInstance().inTransaction("While deleting CI type " + ciTypeId, () -> {
            List ciIds = new ArrayList();
            Iterator cis = DataAccessUtil.getInstance().get("CI", equal("CI", "CITYPEID", ciTypeId)).getRows("CI");
            while (cis.hasNext()) {
                ciIds.add(((Row) cis.next()).get("CIID"));
            }
            for (String column : new String[]{"CIID", "RELATEDCIID"}) {
                Iterator relationships = DataAccessUtil.getInstance().get("CIRelationships", new Criteria(Column.getColumn("CIRelationships", column), ciIds.toArray(), 8)).getRows("CIRelationships");
                while (relationships.hasNext()) {
                    delRelAndAtt((Long) ((Row) relationships.next()).get("RELATIONSHIPID"));
                }
            }
            for (String table : new String[]{"CIAttributeValues", "InstanceAttributes"}) {
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(table, "CIID"), ciIds.toArray(), 8));
            }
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
        ResourcesUtil.getInstance().inTransaction("While saving CI type " + ciTypeId, () -> {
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
        ResourcesUtil.getInstance().inTransaction("While deleting relationship " + relID, () -> {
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

    /**
     * Adds the attribute that the request describes: attribute (its name), attDescription,
     * dataType (a Datatype name), typeOfField, and for a pick-list its picklistValues.
     */
    private static Long addAttribute(HttpServletRequest request) throws DataAccessException {
        Row attributeRow = new Row("Attributes");
        attributeRow.set("ATTRIBUTE", request.getParameter("attribute"));
        attributeRow.set("DESCRIPTION", request.getParameter("attDescription"));
        attributeRow.set("DATATYPEID", DBUtilities.getInstance().getResultObject("Datatype", equal("Datatype", "DATATYPE", request.getParameter("dataType")), "DATATYPEID"));
        attributeRow.set("TYPEOFFIELD", request.getParameter("typeOfField"));
        DataObject attributeDO = ResourcesUtil.getInstance().constructDataObject();
        attributeDO.addRow(attributeRow);
        String[] picklistValues = request.getParameterValues("picklistValues");
        if ("pick-list".equals(request.getParameter("typeOfField")) && picklistValues != null) {
            for (String value : picklistValues) {
                Row picklistRow = new Row("PicklistValues");
                picklistRow.set("VALUE", value);
                attributeDO.addRow(picklistRow);
            }
        }
        ResourcesUtil.getInstance().add(attributeDO);
        return (Long) attributeRow.get("ATTRIBUTEID");
    }

    /** Links the attribute to the CI type, last in the type's order (ATTINDEX). */
    private static void linkToCIType(Long ciTypeId, Long attributeId) throws DataAccessException {
        int lastIndex = 0;
        Iterator links = DataAccessUtil.getInstance().get("CITypeAttributes", equal("CITypeAttributes", "TYPEID", ciTypeId)).getRows("CITypeAttributes");
        while (links.hasNext()) {
            Object index = ((Row) links.next()).get("ATTINDEX");
            lastIndex = index == null ? lastIndex : Math.max(lastIndex, (Integer) index);
        }
        Row linkRow = new Row("CITypeAttributes");
        linkRow.set("TYPEID", ciTypeId);
        linkRow.set("ATTRIBUTEID", attributeId);
        linkRow.set("ATTINDEX", lastIndex + 1);
        addRows(linkRow);
    }

    /**
     * Adds the attribute that the request describes (see addAttribute) with its value
     * (attributeValue) to relationship relationshipId, or, without one, to a new relationship of
     * ciId to relatedCIId of type relationshipTypeId. The relationship's id, or null on failure.
     */
    public static Long handleRelationShip(HttpServletRequest request) {
        String relationshipId = request.getParameter("relationshipId");
        Row relationshipRow = new Row("CIRelationships");
        try {
            ResourcesUtil.getInstance().inTransaction("While adding a relationship attribute", () -> {
                if (relationshipId == null || "".equals(relationshipId)) {
                    relationshipRow.set("CIID", new Long(request.getParameter("ciId")));
                    relationshipRow.set("RELATEDCIID", new Long(request.getParameter("relatedCIId")));
                    relationshipRow.set("RELATIONSHIPTYPEID", new Long(request.getParameter("relationshipTypeId")));
                    addRows(relationshipRow);
                } else {
                    relationshipRow.set("RELATIONSHIPID", new Long(relationshipId));
                }
                Row linkRow = new Row("RelAttributes");
                linkRow.set("RELATIONSHIPID", relationshipRow.get("RELATIONSHIPID"));
                linkRow.set("ATTRIBUTEID", addAttribute(request));
                Row valueRow = new Row("RelAttributeValues");
                valueRow.set("PRIMARYKEYID", relationshipRow.get("RELATIONSHIPID"));
                valueRow.set("ATTRIBUTEID", linkRow.get("ATTRIBUTEID"));
                valueRow.set("ATTRIBUTEVALUE", request.getParameter("attributeValue"));
                addRows(linkRow, valueRow);
            });
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while adding a relationship attribute", e);
            return null;
        }
        return (Long) relationshipRow.get("RELATIONSHIPID");
    }

    /** Renames the relationship's attribute when attribute is given, and sets its attributeValue. */
    public static void updateRelAttribute(HttpServletRequest request, Long attributeId, Long relationshipId) throws Exception {
        ResourcesUtil.getInstance().inTransaction("While updating attribute " + attributeId + " of relationship " + relationshipId, () -> {
            if (request.getParameter("attribute") != null) {
                DBUtilities.getInstance().updateColumnStatus("Attributes", "ATTRIBUTE", request.getParameter("attribute"), equal("Attributes", "ATTRIBUTEID", attributeId));
            }
            ResourcesUtil.getInstance().delete(equal("RelAttributeValues", "PRIMARYKEYID", relationshipId).and(equal("RelAttributeValues", "ATTRIBUTEID", attributeId)));
            Row valueRow = new Row("RelAttributeValues");
            valueRow.set("PRIMARYKEYID", relationshipId);
            valueRow.set("ATTRIBUTEID", attributeId);
            valueRow.set("ATTRIBUTEVALUE", request.getParameter("attributeValue"));
            addRows(valueRow);
        });
    }

    /**
     * The relationship's attributes as parallel Vectors: 0 ids, 1 names, 2 descriptions, 3 data
     * type ids, 4 field types, 5 source field ids, 6 values; 7 holds the name of the values' table.
     */
    public Vector getRelAttributeDetails(Long relID) throws DataAccessException {
        String[] columns = {"ATTRIBUTEID", "ATTRIBUTE", "DESCRIPTION", "DATATYPEID", "TYPEOFFIELD", "SOURCEFIELDID"};
        Vector details = new Vector();
        for (int i = 0; i <= columns.length; i++) {
            details.add(new Vector());
        }
        details.add(new Vector(Collections.singletonList("RelAttributeValues")));
        SelectQuery query = new SelectQueryImpl(Table.getTable("RelAttributes"));
        query.addSelectColumn(Column.getColumn("Attributes", "*"));
        query.addSelectColumn(Column.getColumn("RelAttributeValues", "*"));
        query.addJoin(new Join("RelAttributes", "Attributes", new String[]{"ATTRIBUTEID"}, new String[]{"ATTRIBUTEID"}, 1));
        query.addJoin(new Join("RelAttributes", "RelAttributeValues", new String[]{"RELATIONSHIPID", "ATTRIBUTEID"}, new String[]{"PRIMARYKEYID", "ATTRIBUTEID"}, 1));
        query.setCriteria(equal("RelAttributes", "RELATIONSHIPID", relID));
        DataObject attributes = DataAccessUtil.getInstance().get(query);
        Iterator rows = attributes.getRows("Attributes");
        while (rows.hasNext()) {
            Row attributeRow = (Row) rows.next();
            for (int i = 0; i < columns.length; i++) {
                ((Vector) details.get(i)).add(attributeRow.get(columns[i]));
            }
            Row valueRow = attributes.getRow("RelAttributeValues", equal("RelAttributeValues", "ATTRIBUTEID", attributeRow.get("ATTRIBUTEID")));
            ((Vector) details.get(6)).add(valueRow == null ? null : valueRow.get("ATTRIBUTEVALUE"));
        }
        return details;
    }

    /** Adds the attribute that the request describes (see addAttribute) to the CI type, last in its order. */
    public void addCITypeData(HttpServletRequest request, Long ciTypeID) throws Exception {
        ResourcesUtil.getInstance().inTransaction("While adding an attribute to CI type " + ciTypeID, () -> linkToCIType(ciTypeID, addAttribute(request)));
    }

    /** Links the existing attributes attID to CI type ciTypeId, each last in its order. */
    public static void addSysAtt(HttpServletRequest request) throws Exception {
        Long ciTypeId = new Long(request.getParameter("ciTypeId"));
        String[] attIds = request.getParameterValues("attID");
        ResourcesUtil.getInstance().inTransaction("While linking attributes to CI type " + ciTypeId, () -> {
            for (String attId : attIds) {
                linkToCIType(ciTypeId, new Long(attId));
            }
        });
    }

    /** Sets the attribute's place (ATTINDEX) in the order of the CI types that have it. */
    public static void updateCITypeAttIndex(Long attributeId, Integer index) throws DataAccessException {
        DBUtilities.getInstance().updateColumnStatus("CITypeAttributes", "ATTINDEX", index, equal("CITypeAttributes", "ATTRIBUTEID", attributeId));
    }

    /** The attribute (Attributes) with its pick-list values (PicklistValues). */
    public static DataObject getAttributeDO(Long attributeId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Attributes"));
        query.addSelectColumn(Column.getColumn("Attributes", "*"));
        query.addSelectColumn(Column.getColumn("PicklistValues", "*"));
        query.addJoin(new Join("Attributes", "PicklistValues", new String[]{"ATTRIBUTEID"}, new String[]{"ATTRIBUTEID"}, 1));
        query.setCriteria(equal("Attributes", "ATTRIBUTEID", attributeId));
        return DataAccessUtil.getInstance().get(query);
    }

    public static DataObject getAllCITypes() throws DataAccessException {
        return DataAccessUtil.getInstance().get("CIType", null);
    }

    /** The ids of the CI type's descendants, added to childIds (a new Vector when null). */
    public static Vector getChildCITypeIds(Long ciTypeId, Vector childIds) throws DataAccessException {
        Vector ids = childIds == null ? new Vector() : childIds;
        Iterator rows = DataAccessUtil.getInstance().get("CITypeHierarchy", equal("CITypeHierarchy", "PARENTTYPEID", ciTypeId)).getRows("CITypeHierarchy");
        while (rows.hasNext()) {
            Long childId = (Long) ((Row) rows.next()).get("TYPEID");
            if (!ids.contains(childId)) {
                ids.add(childId);
                getChildCITypeIds(childId, ids);
            }
        }
        return ids;
    }

    /** No more than one CI type uses the image file as IMAGEPATH or ICON. */
    public boolean isUniqueImage(String imageFileName) throws DataAccessException {
        Set ciTypeIds = new HashSet();
        for (String column : new String[]{"IMAGEPATH", "ICON"}) {
            Iterator rows = DataAccessUtil.getInstance().get("CIType", equal("CIType", column, imageFileName)).getRows("CIType");
            while (rows.hasNext()) {
                ciTypeIds.add(((Row) rows.next()).get("TYPEID"));
            }
        }
        return ciTypeIds.size() <= 1;
    }

    /** COMPONENTID to name of the products of the product type that the CI type maps to. */
    public static HashMap getCITypeProductNames(Long ciTypeId) throws DataAccessException {
        Object mapTo = DBUtilities.getInstance().getResultObject("CIType", equal("CIType", "TYPEID", ciTypeId), "MAPTO");
        HashMap productNames = new HashMap();
        Iterator rows = DataAccessUtil.getInstance().get("ComponentDefinition", equal("ComponentDefinition", "COMPONENTTYPEID", mapTo)).getRows("ComponentDefinition");
        while (rows.hasNext()) {
            Row product = (Row) rows.next();
            productNames.put(product.get("COMPONENTID"), product.get("COMPONENTNAME"));
        }
        return productNames;
    }

    /** The name of the product type that the CI type maps to, or null. */
    private String getMappedProductType(Long ciTypeId) throws DataAccessException {
        Object mapTo = DBUtilities.getInstance().getResultObject("CIType", equal("CIType", "TYPEID", ciTypeId), "MAPTO");
        return mapTo == null ? null : (String) DBUtilities.getInstance().getResultObject("ComponentType", equal("ComponentType", "COMPONENTTYPEID", mapTo), "COMPONENTTYPENAME");
    }

    public boolean isWSORServerType(Long ciTypeId) throws DataAccessException {
        String productType = getMappedProductType(ciTypeId);
        return "Workstation".equals(productType) || "Server".equals(productType);
    }

    public boolean isServerForCIType(Long ciTypeId) throws DataAccessException {
        return "Server".equals(getMappedProductType(ciTypeId));
    }

    /** Adds the CI row of the form (name, description, type) to the data object, which the caller stores. */
    public DataObject handleAddCI(AddCIForm ciForm, DataObject dataObject) {
        Row ciRow = new Row("CI");
        ciRow.set("CINAME", ciForm.getCiName());
        ciRow.set("DESCRIPTION", ciForm.getCiDescription());
        ciRow.set("CITYPEID", new Long(ciForm.getCiTypeId()));
        dataObject.addRow(ciRow);
        return dataObject;
    }

    /** Adds the CI of the form with the row of what it stands for, which takes its CIID. */
    private DataObject addCI(AddCIForm ciForm, Row row) throws DataAccessException {
        DataObject ciDO = handleAddCI(ciForm, ResourcesUtil.getInstance().constructDataObject());
        ciDO.addRow(row);
        return ResourcesUtil.getInstance().add(ciDO);
    }

    private Row getResourceRow(String name, String componentId, String resourceStateId) {
        Row resourceRow = new Row("Resources");
        resourceRow.set("RESOURCENAME", name);
        resourceRow.set("COMPONENTID", new Long(componentId));
        resourceRow.set("RESOURCESTATEID", new Long(resourceStateId));
        return resourceRow;
    }

    /** Adds the workstation or server: its CI, Resources and SystemInfo rows. */
    public DataObject handleAddCI(AddWorkstationForm wsForm) throws Exception {
        Row resourceRow = getResourceRow(wsForm.getWsName(), wsForm.getComponentID(), wsForm.getResourceState());
        DataObject ciDO = handleAddCI(wsForm, ResourcesUtil.getInstance().constructDataObject());
        ciDO.addRow(resourceRow);
        Row systemInfoRow = new Row("SystemInfo");
        systemInfoRow.set("ISSERVER", "true".equals(wsForm.getIsServer()));
        systemInfoRow.set("MODEL", wsForm.getWsModel());
        ResourcesUtil.getInstance().inTransaction("While adding workstation " + wsForm.getWsName(), () -> {
            ResourcesUtil.getInstance().add(ciDO);
            systemInfoRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
            addRows(systemInfoRow);
        });
        return ciDO;
    }

    /** Adds the asset: its CI and Resources rows. */
    public DataObject handleAddCI(AssetDefForm assetForm) throws DataAccessException {
        return addCI(assetForm, getResourceRow(assetForm.getAssetName(), assetForm.getComponentID(), assetForm.getResourceState()));
    }

    /** Adds the user: its CI and AaaUser rows. */
    public DataObject handleAddCI(RequesterDefForm requesterForm) throws DataAccessException {
        Row userRow = new Row("AaaUser");
        userRow.set("FIRST_NAME", requesterForm.getFullName());
        return addCI(requesterForm, userRow);
    }

    /** Adds the support group: its CI and QueueDefinition rows. */
    public DataObject handleAddCI(QueueDefForm queueForm) throws DataAccessException {
        Row queueRow = new Row("QueueDefinition");
        queueRow.set("QUEUENAME", queueForm.getQueueName());
        return addCI(queueForm, queueRow);
    }

    /** Adds the IT service: its CI and ServiceDefinition rows. */
    public DataObject handleAddCI(ServiceDefForm serviceForm) throws DataAccessException {
        Row serviceRow = new Row("ServiceDefinition");
        serviceRow.set("NAME", serviceForm.getServiceName());
        return addCI(serviceForm, serviceRow);
    }

    /** Relates CI ciId to each checked CI by the form's relationship type. */
    public void addRelationshipForCI(AddRelationshipForWSForm relationshipForm) throws DataAccessException {
        DataObject relationships = ResourcesUtil.getInstance().constructDataObject();
        for (String relatedCIId : relationshipForm.getCheckbox()) {
            Row relationshipRow = new Row("CIRelationships");
            relationshipRow.set("CIID", relationshipForm.getCiId());
            relationshipRow.set("RELATEDCIID", relatedCIId);
            relationshipRow.set("RELATIONSHIPTYPEID", relationshipForm.getRelationshipTypeId());
            relationships.addRow(relationshipRow);
        }
        ResourcesUtil.getInstance().add(relationships);
    }

    public Long getCITypeId(Long ciId) throws DataAccessException {
        return (Long) DBUtilities.getInstance().getResultObject("CI", equal("CI", "CIID", ciId), "CITYPEID");
    }

    public Vector getCITypeAttributes(Long ciTypeId, HttpServletRequest request) throws DataAccessException {
        return getCITypeAttributesWithValues(ciTypeId, request, null);
    }

    /**
     * The CI type's attributes in their order, for a form, as parallel Vectors in element 0 of the
     * result: 0 names, 1 data types, 2 field types, 3 form field names (attr_<id>), 4 operators,
     * 5 values (the CI's, when ciId is given), 6 a Map of name to pick-list values, 7 ids, 8 data
     * type ids, 9 source field ids, 10 indexes, 11 descriptions, 12 titles. With a CI, its name
     * and description go into request attributes ciName and ciDescription.
     */
    public Vector getCITypeAttributesWithValues(Long ciTypeId, HttpServletRequest request, Long ciId) throws DataAccessException {
        Vector properties = new Vector();
        for (int i = 0; i <= 12; i++) {
            properties.add(i == 6 ? new LinkedHashMap() : new Vector());
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("CITypeAttributes"));
        query.addSelectColumn(Column.getColumn("CITypeAttributes", "*"));
        query.addSelectColumn(Column.getColumn("Attributes", "*"));
        query.addSelectColumn(Column.getColumn("Datatype", "*"));
        query.addSelectColumn(Column.getColumn("PicklistValues", "*"));
        query.addJoin(new Join("CITypeAttributes", "Attributes", new String[]{"ATTRIBUTEID"}, new String[]{"ATTRIBUTEID"}, 1));
        query.addJoin(new Join("Attributes", "Datatype", new String[]{"DATATYPEID"}, new String[]{"DATATYPEID"}, 1));
        query.addJoin(new Join("Attributes", "PicklistValues", new String[]{"ATTRIBUTEID"}, new String[]{"ATTRIBUTEID"}, 1));
        query.setCriteria(equal("CITypeAttributes", "TYPEID", ciTypeId));
        DataObject attributes = DataAccessUtil.getInstance().get(query);
        DataObject ciDO = ResourcesUtil.getInstance().constructDataObject();
        if (ciId != null) {
            ciDO = DataAccessUtil.getInstance().get("CIAttributeValues", equal("CIAttributeValues", "CIID", ciId));
            Row ciRow = DataAccessUtil.getInstance().get("CI", equal("CI", "CIID", ciId)).getFirstRow("CI");
            request.setAttribute("ciName", ciRow.get("CINAME"));
            request.setAttribute("ciDescription", ciRow.get("DESCRIPTION"));
        }
        List<Row> links = new ArrayList<Row>();
        attributes.getRows("CITypeAttributes").forEachRemaining(link -> links.add((Row) link));
        links.sort(Comparator.comparing(link -> (Integer) link.get("ATTINDEX"), Comparator.nullsFirst(Comparator.naturalOrder())));
        for (Row link : links) {
            Object attributeId = link.get("ATTRIBUTEID");
            Row attribute = attributes.getRow("Attributes", equal("Attributes", "ATTRIBUTEID", attributeId));
            Row dataType = attributes.getRow("Datatype", equal("Datatype", "DATATYPEID", attribute.get("DATATYPEID")));
            Row value = ciDO.getRow("CIAttributeValues", equal("CIAttributeValues", "ATTRIBUTEID", attributeId));
            Object[] columns = {attribute.get("ATTRIBUTE"), dataType == null ? null : dataType.get("DATATYPE"), attribute.get("TYPEOFFIELD"), "attr_" + attributeId, "",
                value == null ? "" : value.get("ATTRIBUTEVALUE"), null, attributeId, attribute.get("DATATYPEID"), attribute.get("SOURCEFIELDID"), link.get("ATTINDEX"),
                attribute.get("DESCRIPTION"), Objects.toString(attribute.get("DESCRIPTION"), "")};
            for (int i = 0; i < columns.length; i++) {
                if (i != 6) {
                    ((Vector) properties.get(i)).add(columns[i]);
                }
            }
            if ("pick-list".equals(attribute.get("TYPEOFFIELD"))) {
                List picklist = new ArrayList();
                Iterator values = attributes.getRows("PicklistValues");
                while (values.hasNext()) {
                    Row picklistRow = (Row) values.next();
                    if (attributeId.equals(picklistRow.get("ATTRIBUTEID"))) {
                        picklist.add(picklistRow.get("VALUE"));
                    }
                }
                ((Map) properties.get(6)).put(attribute.get("ATTRIBUTE"), picklist);
            }
        }
        Vector ciInfo = new Vector();
        ciInfo.add(properties);
        return ciInfo;
    }

    /** Attribute id to value of the request's attribute fields (attr_<id>). */
    public HashMap getCIAttributeValuesAsHashMap(HttpServletRequest request) {
        HashMap values = new HashMap();
        for (String name : request.getParameterMap().keySet()) {
            if (name.matches("attr_\\d+")) {
                values.put(new Long(name.substring(5)), request.getParameter(name));
            }
        }
        return values;
    }

    /** The site id that a form's location names; any other value means no site. */
    private static Long getSiteId(String location) {
        return location != null && location.trim().matches("\\d+") ? new Long(location.trim()) : null;
    }

    /**
     * Adds the department of the form in its site (location): its CI of type ciTypeId (the
     * Department type when none), DepartmentDefinition, PortalDepartments and attribute values.
     */
    public DataObject handleAddCI(DepartmentDefForm deptForm) throws DataAccessException {
        Long siteId = getSiteId(deptForm.getLocation());
        deptForm.setDepartmentName(deptForm.getCiName());
        if (deptForm.getCiTypeId() == null || "".equals(deptForm.getCiTypeId())) {
            deptForm.setCiTypeId(getCITypeId(getEditedCIType("Department")).toString());
        }
        DataObject deptDO = handleAddCI(deptForm, ResourcesUtil.getInstance().constructDataObject());
        deptDO.getFirstRow("CI").set("SITEID", siteId);
        Row deptRow = new Row("DepartmentDefinition");
        deptRow.set("DEPTNAME", deptForm.getCiName());
        deptRow.set("DEPTDESC", deptForm.getCiDescription());
        deptRow.set("SITEID", siteId);
        deptDO.addRow(deptRow);
        deptDO.addRow(new Row("PortalDepartments"));
        if (deptForm.getAllCIDataHash() != null) {
            for (Object attribute : deptForm.getAllCIDataHash().entrySet()) {
                Row valueRow = new Row("CIAttributeValues");
                valueRow.set("ATTRIBUTEID", ((Map.Entry) attribute).getKey());
                valueRow.set("ATTRIBUTEVALUE", ((Map.Entry) attribute).getValue());
                deptDO.addRow(valueRow);
            }
        }
        return ResourcesUtil.getInstance().add(deptDO);
    }

    /** The department (DepartmentDefinition) with its head (AaaUser). */
    public DataObject getDepartmentDetails(Long deptId, HttpServletRequest request) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.addJoin(new Join("DepartmentDefinition", "AaaUser", new String[]{"DEPTHEADID"}, new String[]{"USER_ID"}, 1));
        query.setCriteria(equal("DepartmentDefinition", "DEPTID", deptId));
        return DataAccessUtil.getInstance().get(query);
    }

    public Long getCIIDForDepartment(Long deptId) throws DataAccessException {
        return (Long) DBUtilities.getInstance().getResultObject("PortalDepartments", equal("PortalDepartments", "DEPTID", deptId), "CIID");
    }

    /**
     * Puts on the form the CI history of its changes to the CI: a CIHistory row with one
     * CIHistoryDetails row per changed name, description, site or attribute value; nothing when
     * nothing changes.
     */
    public void constructDOForCIhistoryInfo(DepartmentDefForm deptForm, Long ciId) throws DataAccessException {
        Row ciRow = DataAccessUtil.getInstance().get("CI", equal("CI", "CIID", ciId)).getFirstRow("CI");
        DataObject values = DataAccessUtil.getInstance().get("CIAttributeValues", equal("CIAttributeValues", "CIID", ciId));
        Map<Object, Object[]> changes = new LinkedHashMap<Object, Object[]>();
        changes.put("Name", new Object[]{ciRow.get("CINAME"), deptForm.getCiName()});
        changes.put("Description", new Object[]{ciRow.get("DESCRIPTION"), deptForm.getCiDescription()});
        changes.put("Site", new Object[]{ServiceDeskUtil.getInstance().getSiteName((Long) ciRow.get("SITEID")), ServiceDeskUtil.getInstance().getSiteName(getSiteId(deptForm.getLocation()))});
        if (deptForm.getAllCIDataHash() != null) {
            for (Object attribute : deptForm.getAllCIDataHash().entrySet()) {
                Object attributeId = ((Map.Entry) attribute).getKey();
                Row value = values.getRow("CIAttributeValues", equal("CIAttributeValues", "ATTRIBUTEID", attributeId));
                changes.put(DBUtilities.getInstance().getResultObject("Attributes", equal("Attributes", "ATTRIBUTEID", attributeId), "ATTRIBUTE"),
                    new Object[]{value == null ? null : value.get("ATTRIBUTEVALUE"), ((Map.Entry) attribute).getValue()});
            }
        }
        DataObject history = ResourcesUtil.getInstance().constructDataObject();
        for (Map.Entry<Object, Object[]> change : changes.entrySet()) {
            if (!Objects.equals(Objects.toString(change.getValue()[0], ""), Objects.toString(change.getValue()[1], ""))) {
                if (history.isEmpty()) {
                    Row historyRow = new Row("CIHistory");
                    historyRow.set("CIID", ciId);
                    historyRow.set("USERID", ServiceDeskUtil.getInstance().getUserId());
                    historyRow.set("OPERATION", "Update");
                    historyRow.set("HISTORYTIME", System.currentTimeMillis());
                    history.addRow(historyRow);
                }
                Row detailsRow = new Row("CIHistoryDetails");
                detailsRow.set("FIELDNAME", change.getKey());
                detailsRow.set("OLDVALUE", change.getValue()[0]);
                detailsRow.set("NEWVALUE", change.getValue()[1]);
                history.addRow(detailsRow);
            }
        }
        deptForm.setCiHisDetailsDO(history);
    }

    /**
     * Saves the form's name, description, site and attribute values on the department and its CI.
     * The department id is taken as DepartmentDefAction takes it: the request's deptID, else the
     * form's deptId, else the department of the request's ciId. An unknown department throws
     * ServiceDeskException ER_NO_DATA_EXISTS.
     */
    public void updateCIDetails(DepartmentDefForm deptForm) throws Exception {
        HttpServletRequest request = SecurityUtil.getCurrentRequest();
        String deptIdStr = request.getParameter("deptID") != null ? request.getParameter("deptID") : deptForm.getDeptId();
        String ciIdStr = request.getParameter("ciId");
        Long deptId = deptIdStr == null && ciIdStr != null && !ciIdStr.equals("null") ? RoleUtils.getInstance().getDeptIdFromCiid(new Long(ciIdStr)) : new Long(deptIdStr);
        if (!getDepartmentDetails(deptId, null).containsTable("DepartmentDefinition")) {
            ServiceDeskException se = new ServiceDeskException("No department with id " + deptId);
            se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw se;
        }
        Long ciId = getCIIDForDepartment(deptId);
        Long siteId = getSiteId(deptForm.getLocation());
        ResourcesUtil.getInstance().inTransaction("While saving department " + deptId, () -> {
            Criteria deptCr = equal("DepartmentDefinition", "DEPTID", deptId);
            DBUtilities.getInstance().updateColumnStatus("DepartmentDefinition", "DEPTNAME", deptForm.getCiName(), deptCr);
            DBUtilities.getInstance().updateColumnStatus("DepartmentDefinition", "DEPTDESC", deptForm.getCiDescription(), deptCr);
            DBUtilities.getInstance().updateColumnStatus("DepartmentDefinition", "SITEID", siteId, deptCr);
            Criteria ciCr = equal("CI", "CIID", ciId);
            DBUtilities.getInstance().updateColumnStatus("CI", "CINAME", deptForm.getCiName(), ciCr);
            DBUtilities.getInstance().updateColumnStatus("CI", "DESCRIPTION", deptForm.getCiDescription(), ciCr);
            DBUtilities.getInstance().updateColumnStatus("CI", "SITEID", siteId, ciCr);
            if (deptForm.getAllCIDataHash() != null) {
                for (Object attribute : deptForm.getAllCIDataHash().entrySet()) {
                    Object attributeId = ((Map.Entry) attribute).getKey();
                    ResourcesUtil.getInstance().delete(equal("CIAttributeValues", "CIID", ciId).and(equal("CIAttributeValues", "ATTRIBUTEID", attributeId)));
                    Row valueRow = new Row("CIAttributeValues");
                    valueRow.set("CIID", ciId);
                    valueRow.set("ATTRIBUTEID", attributeId);
                    valueRow.set("ATTRIBUTEVALUE", ((Map.Entry) attribute).getValue());
                    addRows(valueRow);
                }
            }
        });
        deptForm.setDepartmentName(deptForm.getCiName());
    }

    /**
     * Deletes the department with its CI, attribute values and role associations; the id is a
     * department id in the ESM directory (MDH, SDOrgAdmin) and a department CI id otherwise. A
     * department that a workstation still refers to is only marked deleted, with the "referenced"
     * message. A failure answers the exception's text.
     */
    public String deleteDept(Long id, HttpServletRequest request) {
        try {
            boolean isESMDirectory = MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");
            Long deptId = isESMDirectory ? id : RoleUtils.getInstance().getDeptIdFromCiid(id);
            Long ciId = isESMDirectory ? getCIIDForDepartment(id) : id;
            if (!getDepartmentDetails(deptId, request).containsTable("DepartmentDefinition")) {
                throw new ServiceDeskException("No department with id " + id);
            }
            SDResourceBundle bundle = new SDResourceBundle(request);
            Criteria deptCr = equal("DepartmentDefinition", "DEPTID", deptId);
            if (DBUtilities.getInstance().getResultObject("Resources", equal("Resources", "DEPTID", deptId), "RESOURCEID") != null) {
                DBUtilities.getInstance().updateColumnStatus("DepartmentDefinition", "ISDELETED", true, deptCr);
                return bundle.getString("sdp.admin.department.deletedepartment.failure.referenced");
            }
            ResourcesUtil.getInstance().inTransaction("While deleting department " + deptId, () -> {
                ResourcesUtil.getInstance().delete(equal("PortalDepartments", "DEPTID", deptId));
                ResourcesUtil.getInstance().delete(deptCr);
                ResourcesUtil.getInstance().delete(equal("CIAttributeValues", "CIID", ciId));
                ResourcesUtil.getInstance().delete(equal("CI", "CIID", ciId));
                RoleUtils.getInstance().updateAdminEntity("department", deptId, new JSONObject().put("role_associations", new JSONArray()));
            });
            return bundle.getString("sdp.admin.department.deletedepartment.success");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while deleting department " + id, e);
            return e.toString();
        }
    }
}
