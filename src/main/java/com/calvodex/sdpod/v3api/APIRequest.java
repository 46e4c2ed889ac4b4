/*
 * Runs one v3 API operation on an entity's stored records and keeps the reply per operation.
 * execute() sends GET to list(), which filters, sorts and pages getRecords(), and every other
 * operation to save(). save() finds the stored record or item, preProcess() builds the bean and
 * one sub-request per sub-entity item, validate() checks this request and then its sub-requests,
 * and only then is everything stored in one transaction. preProcess() must run before validate(),
 * which reads the bean, oldBean and validator it sets.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.CustomWidgetUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One operation of the v3 API on an entity: add, update or list. The input holds
 * {"<entity>":{...}} or {"list_info":{...}}; execute() keeps the reply in result.er.
 */
public class APIRequest {
    private static Logger logger = Logger.getLogger(APIRequest.class.getName());

    public EntityOperation operation;
    public InputData inputData;
    public Result result = new Result();
    public Entity entity;
    private final String id;
    private final String parentId;
    private final boolean subRequest;
    private final Map<String, Object> transientValues = new HashMap<>();
    private final List<APIRequest> subRequests = new ArrayList<>();
    private DefaultEntityValidator validator;
    private EntityBeanObject oldBean;
    private EntityBeanObject bean;

    /**
     * id is the record an update changes; parentId the record of the parent entity that holds it,
     * for an entity with a parent. A sub-request validates one item of its parent's request.
     */
    public APIRequest(Entity entity, EntityOperation operation, String id, String parentId, JSONObject inputJSON, boolean subRequest) {
        this.entity = entity;
        this.operation = operation;
        this.id = id;
        this.parentId = parentId;
        this.inputData = new InputData(inputJSON);
        this.subRequest = subRequest;
    }

    public boolean isSubRequest() {
        return subRequest;
    }

    /** A value that validation hands on to the saving of the request. */
    public void setTransientValue(String name, Object value) {
        transientValues.put(name, value);
    }

    public void execute() {
        try {
            // setSuccess() adds response_status 2000 to the reply; any exception, whether from
            // listing, validation or storing, becomes a failure reply instead of propagating.
            result.er.setSuccess(operation, operation == EntityOperation.GET ? list() : save());
        } catch (Exception e) {
            result.er.setFailure(operation, e);
        }
    }

    /**
     * Filters by search_criteria {field (dotted), condition "is", value}, sorts by sort_field
     * (dotted), then returns row_count records from start_index (0-based).
     */
    private JSONObject list() throws Exception {
        // Without list_info the defaults apply: no filter, no sort, and every record from index 0.
        JSONObject listInfo = inputData.getInputJSON().optJSONObject("list_info", new JSONObject());
        List<EntityBeanObject> records = entity.getRecords();
        JSONObject criteria = listInfo.optJSONObject("search_criteria");
        if (criteria != null) {
            // Only "is" is supported; any other condition is refused as invalid search_criteria.
            if (!"is".equals(criteria.optString("condition"))) {
                throw new SDPAPIException(4001, "search_criteria");
            }
            String pointer = "/" + criteria.getString("field").replace('.', '/');
            // A dotted field becomes a JSON pointer ("a.b" to "/a/b"); values match as strings, so
            // a record without the field yields "null".
            records.removeIf(record -> !criteria.optString("value").equals(String.valueOf(record.optQuery(pointer))));
        }
        if (listInfo.has("sort_field")) {
            String pointer = "/" + listInfo.getString("sort_field").replace('.', '/');
            // Sorting is ascending and case-insensitive on the string form, so records lacking the
            // field sort as the text "null".
            records.sort(Comparator.comparing(record -> String.valueOf(record.optQuery(pointer)), String.CASE_INSENSITIVE_ORDER));
        }
        // start_index is clamped into 0..size; for example, 15 on 10 records gives 10 and an empty
        // page.
        int start = Math.min(Math.max(listInfo.optInt("start_index", 0), 0), records.size());
        // The page ends at start + row_count, capped at the size; with 10 records, start 4 and
        // row_count 5, it holds indexes 4 to 8, and has_more_rows is true since 9 < 10.
        List<EntityBeanObject> page = records.subList(start, Math.min(start + listInfo.optInt("row_count", records.size()), records.size()));
        return new JSONObject().put(entity.getPluralName(), page)
            .put("list_info", new JSONObject().put("row_count", page.size()).put("start_index", start).put("has_more_rows", start + page.size() < records.size()));
    }

    /** Validates the entity's bean and its items, then stores it in one transaction. */
    private JSONObject save() throws Exception {
        Entity parent = entity.getParent();
        EntityBeanObject record = null;
        EntityBeanObject old = null;
        int index = -1;
        // A top-level update reads the stored record, which is both the record to replace and the
        // old bean.
        if (id != null && parent == null) {
            old = record = entity.getRecord(id);
        } else if (id != null) {
            // For an item of a parent, record is the whole parent record, and index locates the
            // item by id in its plural-named array.
            record = parent.getRecord(parentId);
            index = indexOf(record == null ? null : record.optJSONArray(entity.getPluralName()), id);
            if (index >= 0) {
                // The old item is a copy carrying a reference to its parent, so the validator sees
                // which record holds it.
                old = new EntityBeanObject(record.getJSONArray(entity.getPluralName()).getJSONObject(index).toString());
                old.put(parent.getName(), new JSONObject().put("id", parentId));
            }
        }
        if (id != null && old == null) {
            throw new SDPAPIException("sdp.api.no.record", 4001, "id");
        }
        // preProcess() must come first: it sets the bean, oldBean and validator that validate()
        // uses.
        preProcess(old);
        validate();
        EntityBeanObject parentRecord = record;
        int itemIndex = index;
        ResourcesUtil.getInstance().inTransaction("API " + operation + " of " + entity.getName() + " failed", () -> {
            // "layouts" exists only if a validator set it; saving the modules first writes each
            // module's record id into the bean's modules array, so the stored bean carries those
            // ids.
            if (transientValues.containsKey("layouts")) {
                CustomWidgetUtil.getInstance().saveCustomModules(bean.getJSONArray("modules"), (JSONObject) transientValues.get("layouts"));
            }
            if (parent == null) {
                entity.saveRecord(id, bean);
            } else {
                // The item is stored inside its parent: a copy without the parent reference
                // replaces the old item at its index, and the whole parent record is saved again.
                EntityBeanObject item = new EntityBeanObject(bean.toString());
                item.remove(parent.getName());
                parentRecord.getJSONArray(entity.getPluralName()).put(itemIndex, item);
                parent.saveRecord(parentId, parentRecord);
            }
        });
        return new JSONObject().put(entity.getName(), bean);
    }

    /**
     * Builds the bean from the input and pre-processes it with the stored one (null on add), then
     * each item of its sub-entity as a sub-request: an update of the stored item of its id, else
     * an add.
     */
    private void preProcess(EntityBeanObject oldBean) throws Exception {
        this.oldBean = oldBean;
        // Input lacking an object under the entity name throws a JSONException, which setFailure()
        // reports as invalid input.
        bean = new EntityBeanObject(inputData.getInputJSON().getJSONObject(entity.getName()).toString());
        // An id in the input is dropped: an update takes the id from the URL, and an add gets one
        // when stored.
        bean.remove("id");
        if (id != null) {
            bean.put("id", id);
        }
        validator = entity.getValidator();
        validator.validateAndPreProcess(oldBean, bean);
        Entity subEntity = entity.getSubEntity();
        // Items are read after the merge, so an update sending no items keeps the stored ones,
        // each becoming an update sub-request of itself.
        JSONArray items = subEntity == null ? null : bean.optJSONArray(subEntity.getPluralName());
        JSONArray oldItems = subEntity == null || oldBean == null ? null : oldBean.optJSONArray(subEntity.getPluralName());
        for (int i = 0; items != null && i < items.length(); i++) {
            // An item whose id matches no stored item becomes an add and loses its id; with stored
            // items "1" and "2" and no higher nested id, saving gives it "3".
            int old = indexOf(oldItems, items.getJSONObject(i).optString("id"));
            APIRequest subRequest = new APIRequest(subEntity, old < 0 ? EntityOperation.ADD : EntityOperation.UPDATE, old < 0 ? null : oldItems.getJSONObject(old).getString("id"),
                id, new JSONObject().put(subEntity.getName(), items.get(i)), true);
            // Sub-requests only pre-process here; they are never executed, and their checks run
            // from validate().
            subRequest.preProcess(old < 0 ? null : new EntityBeanObject(oldItems.getJSONObject(old).toString()));
            items.put(i, subRequest.bean);
            subRequests.add(subRequest);
        }
    }

    private void validate() throws Exception {
        // The validator gets only the changed top-level fields (all fields on add), plus this
        // request, through which it can set transient values.
        if (!validator.validate(FieldDiff.getDiff(oldBean, bean), bean, this)) {
            throw new SDPAPIException(4001, null);
        }
        // Items are checked after their parent; the first failure throws and stops everything
        // before the transaction.
        for (APIRequest subRequest : subRequests) {
            subRequest.validate();
        }
    }

    /** The index of the item of the id, or -1. */
    private static int indexOf(JSONArray items, String id) {
        for (int i = 0; items != null && i < items.length(); i++) {
            if (id.equals(items.getJSONObject(i).optString("id"))) {
                return i;
            }
        }
        return -1;
    }

    public static class InputData {
        private final JSONObject inputJSON;

        InputData(JSONObject inputJSON) {
            this.inputJSON = inputJSON;
        }

        public JSONObject getInputJSON() {
            return inputJSON;
        }
    }

    public static class Result {
        public EntityResult er = new EntityResult();
    }

    /** The final status and the reply of each operation. */
    public static class EntityResult {
        private MessageType finalStatus;
        private final Map<EntityOperation, JSONObject> results = new EnumMap<>(EntityOperation.class);

        public MessageType getFinalStatus() {
            return finalStatus;
        }

        public JSONObject getResultJSON(EntityOperation operation) {
            return results.get(operation);
        }

        void setSuccess(EntityOperation operation, JSONObject reply) {
            results.put(operation, reply.put("response_status", new JSONObject().put("status_code", 2000).put("status", "success")));
            finalStatus = MessageType.SUCCESS;
        }

        /** A refusal (status code 4000) with its message, or an internal failure (5000). */
        void setFailure(EntityOperation operation, Exception e) {
            // The response status is 4000 for every refusal; a JSONException becomes invalid
            // input, and anything but an SDPAPIException is logged and hidden behind an internal
            // error with 5000.
            int statusCode = 4000;
            if (e instanceof JSONException) {
                e = new SDPAPIException(4001, null);
            } else if (!(e instanceof SDPAPIException)) {
                logger.log(Level.SEVERE, "Exception while processing the API request.", e);
                statusCode = 5000;
                e = new SDPAPIException("sdp.api.internal.error", 5000);
            }
            results.put(operation, new JSONObject().put("response_status", new JSONObject().put("status_code", statusCode).put("status", "failed")
                .put("messages", new JSONArray().put(((SDPAPIException) e).getMessageJSON()))));
            finalStatus = MessageType.FAILED;
        }
    }
}
