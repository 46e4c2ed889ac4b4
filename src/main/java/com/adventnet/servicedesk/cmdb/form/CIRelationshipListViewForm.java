package com.adventnet.servicedesk.cmdb.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of the relationship list: the ids of the checked relationships.
 */
public class CIRelationshipListViewForm extends ActionForm {
    private String[] checkbox = null;

    public String[] getCheckbox() {
        return checkbox;
    }

    public void setCheckbox(String[] checkbox) {
        this.checkbox = checkbox;
    }
}
