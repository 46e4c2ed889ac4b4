/*
 * Struts form bean for adding a workstation or server with its CI: the inherited CI name,
 * description and type, plus the device name, product, server flag, model and state. Every field
 * starts null and holds the submitted text as is. CMDBUtil turns componentID and resourceState
 * into Longs, so they must be numeric, and it treats the device as a server only when isServer is
 * exactly "true".
 */
package com.adventnet.servicedesk.asset.form;

import com.adventnet.servicedesk.cmdb.form.AddCIForm;

/**
 * Form bean of a new workstation or server and its CI.
 */
public class AddWorkstationForm extends AddCIForm {
    private String wsName = null;
    private String componentID = null;
    private String isServer = null;
    private String wsModel = null;
    private String resourceState = null;

    public String getWsName() {
        return wsName;
    }

    public void setWsName(String wsName) {
        this.wsName = wsName;
    }

    public String getComponentID() {
        return componentID;
    }

    public void setComponentID(String componentID) {
        this.componentID = componentID;
    }

    public String getIsServer() {
        return isServer;
    }

    public void setIsServer(String isServer) {
        this.isServer = isServer;
    }

    public String getWsModel() {
        return wsModel;
    }

    public void setWsModel(String wsModel) {
        this.wsModel = wsModel;
    }

    public String getResourceState() {
        return resourceState;
    }

    public void setResourceState(String resourceState) {
        this.resourceState = resourceState;
    }
}
