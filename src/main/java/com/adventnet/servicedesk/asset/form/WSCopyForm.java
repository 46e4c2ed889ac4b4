/*
 * Struts form bean of the copy workstation page: the workstation id, how many copies to make, the
 * page to return to, and the copy and cancel button values. All are raw strings and start null. A
 * caller must parse wsId and copyCount itself, for example into the Long id and int count that
 * AssetUtil.handleCopyWorkstation takes.
 */
package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of the copy workstation page: the workstation, the number of copies and the buttons.
 */
public class WSCopyForm extends ActionForm {
    private String wsId = null;
    private String copyCount = null;
    private String resourcePage = null;
    private String copy = null;
    private String cancel = null;

    public String getWsId() {
        return wsId;
    }

    public void setWsId(String wsId) {
        this.wsId = wsId;
    }

    public String getCopyCount() {
        return copyCount;
    }

    public void setCopyCount(String copyCount) {
        this.copyCount = copyCount;
    }

    public String getResourcePage() {
        return resourcePage;
    }

    public void setResourcePage(String resourcePage) {
        this.resourcePage = resourcePage;
    }

    public String getCopy() {
        return copy;
    }

    public void setCopy(String copy) {
        this.copy = copy;
    }

    public String getCancel() {
        return cancel;
    }

    public void setCancel(String cancel) {
        this.cancel = cancel;
    }
}
