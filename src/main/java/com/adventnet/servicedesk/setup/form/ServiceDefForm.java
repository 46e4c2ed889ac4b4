package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.cmdb.form.AddCIForm;

/**
 * Form bean of a new IT service and its CI.
 */
public class ServiceDefForm extends AddCIForm {
    private String serviceName = null;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
