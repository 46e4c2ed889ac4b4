/*
 * Struts form bean of a CI's instance attributes page: the CI's id and name, the label and value
 * of the attribute being added, and the save button's value. All are raw strings that start null.
 * save carries a value only when the save button is submitted, so a caller can tell a save apart
 * from a plain page load.
 */
package com.adventnet.servicedesk.cmdb.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of a CI's instance attributes page: the CI, the new attribute's label and value, and
 * the save button.
 */
public class AddInstanceAttributeForm extends ActionForm {
    private String ciId = null;
    private String ciName = null;
    private String labelName = null;
    private String labelValue = null;
    private String save = null;

    public String getCiId() {
        return ciId;
    }

    public void setCiId(String ciId) {
        this.ciId = ciId;
    }

    public String getCiName() {
        return ciName;
    }

    public void setCiName(String ciName) {
        this.ciName = ciName;
    }

    public String getLabelName() {
        return labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public String getLabelValue() {
        return labelValue;
    }

    public void setLabelValue(String labelValue) {
        this.labelValue = labelValue;
    }

    public String getSave() {
        return save;
    }

    public void setSave(String save) {
        this.save = save;
    }
}
