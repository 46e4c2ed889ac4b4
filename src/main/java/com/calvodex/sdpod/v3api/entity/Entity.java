package com.calvodex.sdpod.v3api.entity;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.validator.CustomAppValidator;
import com.calvodex.sdpod.v3api.entity.validator.CustomWidgetValidator;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.entity.validator.LocationValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity of the v3 API and its records. Each record is an EntityData row (the JSON of the
 * record, without its id, in DATA). An entity with a parent is kept inside the parent's records,
 * in the field named by its plural name (a custom app's locations).
 */
public class Entity {
    private static final Map<String, Entity> ENTITIES = new LinkedHashMap<>();

    static {
        Entity customApp = new Entity("custom_app", "custom_apps", CustomAppValidator::new, null);
        new Entity("location", "locations", LocationValidator::new, customApp);
        new Entity("custom_widget", "custom_widgets", CustomWidgetValidator::new, null);
        new Entity("custom_module", "custom_modules", DefaultEntityValidator::new, null);
        new Entity("department_role_association", "department_role_associations", DefaultEntityValidator::new, null);
    }

    private final String name;
    private final String pluralName;
    private final Function<Entity, DefaultEntityValidator> validator;
    private final Entity parent;

    public Entity(String name, String pluralName, Function<Entity, DefaultEntityValidator> validator, Entity parent) {
        this.name = name;
        this.pluralName = pluralName;
        this.validator = validator;
        this.parent = parent;
        ENTITIES.put(name, this);
    }

    public static Entity getEntity(String name) {
        return ENTITIES.get(name);
    }

    public static Entity getEntityByPluralName(String pluralName) {
        for (Entity entity : ENTITIES.values()) {
            if (entity.pluralName.equals(pluralName)) {
                return entity;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String getPluralName() {
        return pluralName;
    }

    public Entity getParent() {
        return parent;
    }

    /** The entity kept inside this one's records, or null. */
    public Entity getSubEntity() {
        for (Entity entity : ENTITIES.values()) {
            if (entity.parent == this) {
                return entity;
            }
        }
        return null;
    }

    public DefaultEntityValidator getValidator() {
        return validator.apply(this);
    }

    public EntityBeanObject getNewBeanObject() {
        return new EntityBeanObject();
    }

    /** Every record of the entity, each with its id. */
    public List<EntityBeanObject> getRecords() throws DataAccessException {
        List<EntityBeanObject> records = new ArrayList<>();
        Iterator rows = DataAccessUtil.getInstance().get("EntityData", new Criteria(Column.getColumn("EntityData", "ENTITYNAME"), name, 0)).getRows("EntityData");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            EntityBeanObject record = new EntityBeanObject((String) row.get("DATA"));
            record.put("id", row.get("ID").toString());
            records.add(record);
        }
        return records;
    }

    /** The record of the id, or null. */
    public EntityBeanObject getRecord(String id) throws DataAccessException {
        for (EntityBeanObject record : getRecords()) {
            if (record.getString("id").equals(id)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Stores the record as the one of the id, or as a new one when the id is null, and puts its id
     * in it. Every nested object without an id gets the next number after the highest id in the
     * record, and every id is kept as a string.
     */
    public void saveRecord(String id, EntityBeanObject record) throws DataAccessException {
        record.remove("id");
        List<JSONObject> nested = new ArrayList<>();
        collectNested(record, nested);
        long lastId = 0;
        for (JSONObject object : nested) {
            lastId = Math.max(lastId, object.optLong("id", 0));
        }
        for (JSONObject object : nested) {
            object.put("id", object.has("id") ? object.get("id").toString() : String.valueOf(++lastId));
        }
        if (id == null) {
            Row row = new Row("EntityData");
            row.set("ENTITYNAME", name);
            row.set("DATA", record.toString());
            DataObject data = ResourcesUtil.getInstance().constructDataObject();
            data.addRow(row);
            ResourcesUtil.getInstance().add(data);
            id = row.get("ID").toString();
        } else {
            DBUtilities.getInstance().updateColumnStatus("EntityData", "DATA", record.toString(), new Criteria(Column.getColumn("EntityData", "ID"), id, 0));
        }
        record.put("id", id);
    }

    public void deleteRecord(String id) throws DataAccessException {
        DBUtilities.getInstance().deleteRecord(new Criteria(Column.getColumn("EntityData", "ID"), id, 0));
    }

    private static void collectNested(Object value, List<JSONObject> nested) {
        List<Object> children = new ArrayList<>();
        if (value instanceof JSONObject) {
            for (String key : ((JSONObject) value).keySet()) {
                children.add(((JSONObject) value).get(key));
            }
        } else if (value instanceof JSONArray) {
            ((JSONArray) value).forEach(children::add);
        }
        for (Object child : children) {
            if (child instanceof JSONObject) {
                nested.add((JSONObject) child);
            }
            collectNested(child, nested);
        }
    }
}
