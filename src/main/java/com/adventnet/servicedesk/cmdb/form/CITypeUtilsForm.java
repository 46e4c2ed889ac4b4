package com.adventnet.servicedesk.cmdb.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of the CI type icon page: the CI type and the save button.
 */
public class CITypeUtilsForm extends ActionForm {
    private String ciTypeId = null;
    private String saveCITypeLogo = null;

    public String getCiTypeId() {
        return ciTypeId;
    }

    public void setCiTypeId(String ciTypeId) {
        this.ciTypeId = ciTypeId;
    }

    public String getSaveCITypeLogo() {
        return saveCITypeLogo;
    }

    public void setSaveCITypeLogo(String saveCITypeLogo) {
        this.saveCITypeLogo = saveCITypeLogo;
    }
}
