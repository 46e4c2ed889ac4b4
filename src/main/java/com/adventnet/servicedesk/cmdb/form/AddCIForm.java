package com.adventnet.servicedesk.cmdb.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of a new CI: its name, description and type. The forms of what a CI stands for
 * (workstation, asset, user, support group, IT service) extend it.
 */
public class AddCIForm extends ActionForm {
    private String ciName = null;
    private String ciDescription = null;
    private String ciTypeId = null;

    public String getCiName() {
        return ciName;
    }

    public void setCiName(String ciName) {
        this.ciName = ciName;
    }

    public String getCiDescription() {
        return ciDescription;
    }

    public void setCiDescription(String ciDescription) {
        this.ciDescription = ciDescription;
    }

    public String getCiTypeId() {
        return ciTypeId;
    }

    public void setCiTypeId(String ciTypeId) {
        this.ciTypeId = ciTypeId;
    }
}
