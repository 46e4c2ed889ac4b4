/*
 * Handles the page for adding a free-form name/value attribute to a single CI instance, and for
 * deleting such an attribute. execute first resolves the ciId request parameter, checks the user's
 * access to that CI and loads its name into the form and request. It then takes one of three
 * paths: a POST carrying the form's save field inserts a row through addInstanceAttribute, the
 * delete_Instance_Attribute action removes one row, and anything else shows the AddAttribute form.
 * Both write paths redirect to the ViewCIDetails path, with a status message and the ciId appended
 * as query parameters.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.AddInstanceAttributeForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddInstanceAttributeAction extends Action {
    
    private Logger logger = Logger.getLogger(AddInstanceAttributeAction.class.getName());
    
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        AddInstanceAttributeForm sForm = (AddInstanceAttributeForm) form;
        String ciIdStr = request.getParameter("ciId");
        String actionStr = request.getParameter("action");
        Long ciId = null;
        Long ciType=null;
        Long accountCITypeId=null;
        // The view and save action values are cleared here, so the only action value that can pick
        // a branch below is delete_Instance_Attribute; saving is chosen by the request method and
        // the form's save field instead.
        if ( (actionStr != null) && ( ("view_instance_attribute".equals(actionStr)) || ("save_instance_attribute".equals(actionStr))) ) {
            actionStr = null;
        }
        logger.log(java.util.logging.Level.INFO, " Inside the actionStr : {0} ", actionStr);
        if (ciIdStr != null && !ciIdStr.equals("")) {
            // With an MSP license, the CI's type is compared with the id of the CI type named
            // Account before the CI is used.
            if(ServiceDeskUtil.isMSPLicense()){
            String tableName = "CI";
            Criteria accCIType = new Criteria(Column.getColumn(tableName, "CIID"),new Long(ciIdStr),0);
            ciType=(Long)DBUtilities.getInstance().getResultObject(tableName, accCIType, "CITYPEID");
            tableName = "CIType";
            Criteria accCITypeName = new Criteria(Column.getColumn(tableName, "TYPENAME"), "Account", 0);
            accountCITypeId = (Long) DBUtilities.getInstance().getResultObject(tableName, accCITypeName, "TYPEID");
            if((ciType!= null && ciType.equals(accountCITypeId) && (!ServiceDeskUtil.getInstance().isTechnician())) || (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && (!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin") && CMDBUtil.getInstance().isCMDBEnabled(request) && (MSPFactory.getAccountUtil().isUserAuthorizedForAccount(String.valueOf(MSPFactory.getMSPCMDBUtil().getAccountForCI(new Long(ciIdStr))))))))) {
                    return mapping.findForward("AuthError");
                }
                String fromAccTab=request.getParameter("fromAccTab");
                // fromAccTab is copied to the request unchanged so the next page can see the
                // caller came from the account tab.
                request.setAttribute("fromAccTab",fromAccTab);
              }
            // A non-numeric ciId throws NumberFormatException here, and it is not caught in
            // execute.
            ciId = new Long(ciIdStr);
            // With restricted access on, the logged-in user must be allowed for this specific CI;
            // otherwise the AuthError forward is returned before any data is read or written.
            if (ServiceDeskUtil.getInstance().isRestrictedAccess() && !CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getLoggedInUserID(request), ciId)) {
                return mapping.findForward("AuthError");
            }
            sForm.setCiId(ciIdStr);
            String tableName = "CI";
            Criteria ciCr = new Criteria(Column.getColumn(tableName, "CIID"), ciId, 0);
            String ciName = (String) DBUtilities.getInstance().getResultObject(tableName, ciCr, "CINAME");
            request.setAttribute("ciName", ciName);
            sForm.setCiName(ciName);
        }
        // ciId is only set when the ciId parameter was present, so without it the redirect path
        // below carries ciId=null.
        if (request.getMethod().equals("POST") && sForm.getSave() != null) {
            addInstanceAttribute(sForm);
            SDResourceBundle bnd = new SDResourceBundle(request);
            ActionForward af = mapping.findForward("ViewCIDetails");
            String path = af.getPath();
            // The fixed query flags make the details page reload only its details section, and
            // operation_success carries the localized confirmation text.
            path = path + "?reloadWsDetails=true&loadDetailsPageAlone=true&operation_success=" + bnd.getString("ae.cmdb.cidetails.addInstanAttr.addedSuccessFullyMSG") + "&ciId=" + ciId;
            af = new ActionForward(path);
            return af;
        }
        if (actionStr != null && actionStr.equals("delete_Instance_Attribute")) {
            logger.log(java.util.logging.Level.INFO, " Inside the actionStr : {0} ", actionStr);
            String primaryKeyId = request.getParameter("primarykeyid");
            SDResourceBundle bnd = new SDResourceBundle(request);
            // The status starts as the success message and is replaced only if the delete throws.
            String status = "operation_success=" + bnd.getString("ae.cmdb.cidetails.InstanAttr.deletedSuccessFullyMSG");
            try {
                Criteria c1 = new Criteria(Column.getColumn("InstanceAttributes", "PRIMARYKEYID"), new Long(primaryKeyId), 0);
                // Matching on both PRIMARYKEYID and CIID means a primary key belonging to another
                // CI deletes nothing. A missing primarykeyid makes new Long throw, and that
                // failure is caught below.
                c1 = c1.and(new Criteria(Column.getColumn("InstanceAttributes", "CIID"), ciId, 0));
                ResourcesUtil.getInstance().delete(c1);
            } catch (Exception e) {
                // Any failure, including a bad primary key, turns the status into
                // operation_failed; the redirect to the details page still happens.
                e.printStackTrace();
                status = "operation_failed=" + bnd.getString("ae.cmdb.cidetails.InstanAttr.delete.failure");
            }
            ActionForward af = mapping.findForward("ViewCIDetails");
            String path = af.getPath();
            path = path + "?reloadWsDetails=true&loadDetailsPageAlone=true&" + status + "&ciId=" + ciId;
            af = new ActionForward(path);
            return af;
        }
        // Reached when there is no ciId-driven write to do, for example the first GET of the add
        // page.
        return mapping.findForward("AddAttribute");
    }
    
    /**
     * Builds one InstanceAttributes row from the form's CI id and its trimmed label name and
     * value, and adds it through a fresh data object. Any exception, including a null label making
     * trim throw, triggers a rollback and is rethrown as a new Exception carrying the original
     * message, which propagates out of execute.
     */
    private void addInstanceAttribute(AddInstanceAttributeForm sForm) throws Exception {
        String ciIdStr = sForm.getCiId();
        // A blank or null form ciId skips the insert without raising an error.
        if (ciIdStr != null && !ciIdStr.trim().equals("")) {
            try {
                DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
                Row ciInstanceAttributeRow = new Row("InstanceAttributes");
                ciInstanceAttributeRow.set("CIID", new Long(ciIdStr));
                ciInstanceAttributeRow.set("ATTRIBUTENAME", (sForm.getLabelName()).trim());
                ciInstanceAttributeRow.set("ATTRIBUTEVALUE", (sForm.getLabelValue()).trim());
                dObject.addRow(ciInstanceAttributeRow);
                ResourcesUtil.getInstance().add(dObject);
            } catch (Exception dae) {
                ServiceDeskUtil.rollback("While adding new CI Instance Attribute.");
                throw new Exception("Error : " + dae.getMessage());
            }
        }
    }
    
}
