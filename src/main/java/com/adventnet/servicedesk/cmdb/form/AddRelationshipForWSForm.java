/*
 * Struts form bean for relating one CI to several others: ciId, the related ids in checkbox, and
 * one relationship type that all of them share. CMDBUtil.addRelationshipForCI adds one
 * CIRelationships row per checked id and loops over checkbox directly, so checkbox must not be
 * null when that method runs.
 */
package com.adventnet.servicedesk.cmdb.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean relating a CI (ciId) to the checked CIs by a relationship type.
 */
public class AddRelationshipForWSForm extends ActionForm {
    private String ciId = null;
    private String[] checkbox = null;
    private String relationshipTypeId = null;

    public String getCiId() {
        return ciId;
    }

    public void setCiId(String ciId) {
        this.ciId = ciId;
    }

    public String[] getCheckbox() {
        return checkbox;
    }

    public void setCheckbox(String[] checkbox) {
        this.checkbox = checkbox;
    }

    public String getRelationshipTypeId() {
        return relationshipTypeId;
    }

    public void setRelationshipTypeId(String relationshipTypeId) {
        this.relationshipTypeId = relationshipTypeId;
    }
}
