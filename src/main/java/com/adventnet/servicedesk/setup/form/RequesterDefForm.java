package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.cmdb.form.AddCIForm;

/**
 * Form bean of a new user and its CI.
 */
public class RequesterDefForm extends AddCIForm {
    private String fullName = null;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
