/*
 * Struts form bean of the CI type page, read by CMDBUtil.saveCIType. An all-digit mapTo is stored
 * as a product type id (MAPTO), for example "12" for product type 12. Any other non-empty value
 * goes to OTHERMAPTO, with "SupportGroup" stored as "groups", and a null or empty value sets
 * neither. A non-empty parentCIType must be numeric and becomes the type's single hierarchy row.
 */
package com.adventnet.servicedesk.cmdb.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of the CI type page: name, description, parent type, what the type maps to, and the
 * save button.
 */
public class CITypesForm extends ActionForm {
    private String ciType = null;
    private String description = null;
    private String parentCIType = null;
    private String mapTo = null;
    private String save = null;

    public String getCiType() {
        return ciType;
    }

    public void setCiType(String ciType) {
        this.ciType = ciType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getParentCIType() {
        return parentCIType;
    }

    public void setParentCIType(String parentCIType) {
        this.parentCIType = parentCIType;
    }

    public String getMapTo() {
        return mapTo;
    }

    public void setMapTo(String mapTo) {
        this.mapTo = mapTo;
    }

    public String getSave() {
        return save;
    }

    public void setSave(String save) {
        this.save = save;
    }
}
