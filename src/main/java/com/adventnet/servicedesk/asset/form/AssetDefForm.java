/*
 * Struts form bean for adding an asset with its CI: the inherited CI fields plus the asset name,
 * product id and state id, each kept as the submitted string and null until set. componentID and
 * resourceState must be numeric, because CMDBUtil builds Longs from them.
 */
package com.adventnet.servicedesk.asset.form;

import com.adventnet.servicedesk.cmdb.form.AddCIForm;

/**
 * Form bean of a new asset and its CI.
 */
public class AssetDefForm extends AddCIForm {
    private String assetName = null;
    private String componentID = null;
    private String resourceState = null;

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public String getComponentID() {
        return componentID;
    }

    public void setComponentID(String componentID) {
        this.componentID = componentID;
    }

    public String getResourceState() {
        return resourceState;
    }

    public void setResourceState(String resourceState) {
        this.resourceState = resourceState;
    }
}
