/*
 * Carries the department page's values between the page and its action: what was posted (name,
 * description, site, head, role details, attribute values, pressed buttons) and what the edit page
 * displays. Through AddCIForm, the department's CI fields travel with the same form. Every field
 * starts as null, and each getter returns the stored object itself.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;

import java.util.HashMap;

/**
 * Form bean of the department page: the department's CI (name, description, type), its site
 * (location), attribute values, role associations and buttons, and what the edit page shows.
 */
public class DepartmentDefForm extends AddCIForm {
    /**
     * Held as text, like the other scalar fields, so any numeric use needs a conversion by the
     * caller.
     */
    private String deptId = null;
    private String departmentName = null;
    private String description = null;
    private String location = null;
    /**
     * Write-only here: the form has no getter for previousSiteId, siteName, departmentHeadID or
     * isDeleted.
     */
    private String previousSiteId = null;
    private String siteName = null;
    /**
     * The head's id, kept apart from the display name held in departmentHead.
     */
    private String departmentHeadID = null;
    private String departmentHead = null;
    /**
     * A flag held as a string, not a boolean, so it keeps whatever text is set.
     */
    private String isDeleted = null;
    private String roleDetails = null;
    /**
     * The labels of the add and save buttons; each stays null until its setter is called.
     */
    private String addButton = null;
    private String saveButton = null;
    /**
     * A raw HashMap, so its keys and values are unchecked; the getter hands out this same map, so
     * changes made through it reach the form.
     */
    private HashMap allCIDataHash = null;
    /**
     * Stays null until an update sets it.
     */
    private DataObject ciHisDetailsDO = null;

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setPreviousSiteId(String previousSiteId) {
        this.previousSiteId = previousSiteId;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public void setDepartmentHeadID(String departmentHeadID) {
        this.departmentHeadID = departmentHeadID;
    }

    public String getDepartmentHead() {
        return departmentHead;
    }

    public void setDepartmentHead(String departmentHead) {
        this.departmentHead = departmentHead;
    }

    public void setIsDeleted(String isDeleted) {
        this.isDeleted = isDeleted;
    }

    /** {"orgroles":[{"role_details":[...]}]} when posted; the array alone when loaded for edit. */
    public String getRoleDetails() {
        return roleDetails;
    }

    /**
     * Stores either form described on the getter as it is; nothing here parses or checks the JSON.
     */
    public void setRoleDetails(String roleDetails) {
        this.roleDetails = roleDetails;
    }

    public String getAddButton() {
        return addButton;
    }

    public void setAddButton(String addButton) {
        this.addButton = addButton;
    }

    public String getSaveButton() {
        return saveButton;
    }

    public void setSaveButton(String saveButton) {
        this.saveButton = saveButton;
    }

    /** Attribute id to the value posted for it. */
    public HashMap getAllCIDataHash() {
        return allCIDataHash;
    }

    public void setAllCIDataHash(HashMap allCIDataHash) {
        this.allCIDataHash = allCIDataHash;
    }

    /** The CI history (CIHistory and CIHistoryDetails rows) of an update. */
    public DataObject getCiHisDetailsDO() {
        return ciHisDetailsDO;
    }

    public void setCiHisDetailsDO(DataObject ciHisDetailsDO) {
        this.ciHisDetailsDO = ciHisDetailsDO;
    }
}
