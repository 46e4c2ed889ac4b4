package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of the workstation actions (Scan Now).
 */
public class WSForm extends ActionForm {
    private String workstationId = null;

    public String getWorkstationId() {
        return workstationId;
    }

    public void setWorkstationId(String workstationId) {
        this.workstationId = workstationId;
    }
}
