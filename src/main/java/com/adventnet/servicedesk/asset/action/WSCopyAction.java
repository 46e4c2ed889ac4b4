/*
 * Serves the workstation copy form and performs the copy when the form is submitted with copy set.
 * After the "CreateInventoryWS" permission check and setting the inventory tab title, execute
 * keeps resourcePage on the form, preferring a non-empty request parameter. With copy set, it
 * checks access to the form's wsId, parses the copy count and passes the id, the count and the
 * logged-in user id to AssetUtil.handleCopyWorkstation, turning each failure kind into a request
 * message. Otherwise it loads wsId from the request into the form after the same access check.
 * Both paths return to "showCopyForm" unless authorization fails.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.WSCopyForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WSCopyAction extends Action {

    private static Logger logger = Logger.getLogger(WSCopyAction.class.getName());
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {

        
        if(! ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS")){
            return mapping.findForward("AuthError");
        }
        // Tab name for this page
        String tabName =  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory");
        request.setAttribute("tabName", tabName);
        WSCopyForm userForm = (WSCopyForm) form;

        String resourcePage = request.getParameter("resourcePage");
        // A non-empty request parameter wins, otherwise the form's existing value is kept; it is
        // written back to the form only when one of the two is non-null.
        if(resourcePage != null && !resourcePage.equals(""))
        {   
        }
        else
        {
            resourcePage = userForm.getResourcePage();
        }
        if(resourcePage != null)
        {
            userForm.setResourcePage(resourcePage);
            
        }
        // In the copy path, wsId is read from the submitted form, while the display path below
        // reads it from the request parameter.
        String wsIdStr = userForm.getWsId();
        if(userForm.getCopy() != null){
            // If the form carries no wsId, nothing is copied and the form is simply shown again.
            if(wsIdStr != null) {

                if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    // Access is checked on the submitted id, since that is the workstation
                    // actually copied; a non-numeric id makes new Long throw out of execute.
                    boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), new Long(wsIdStr));
                    if(!isUserAllowedToViewAsset) {
                        // No authorization to view the given WS.
                        return mapping.findForward("AuthError");
                    }
                }
                String countStr = userForm.getCopyCount();
                int count=0;
                try{
                    // A null, empty or non-numeric count makes parseInt throw
                    // NumberFormatException, which returns to the form with a failure message
                    // before any copy is attempted.
                    count = Integer.parseInt(countStr);
                }catch(NumberFormatException nume){
                	String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.copyWSAction.countMsg");
                    logger.log(Level.SEVERE,message,nume);
                    ServiceDeskUtil.addFailureMessage(request, message, false);
                    return mapping.findForward("showCopyForm");
                }
                logger.log(Level.INFO,"Going to scan WS.");
                try{
                    Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                    // The copy uses the logged-in user id taken from the request, while the access
                    // check above used getUserId.
                    AssetUtil.getInstance().handleCopyWorkstation(new Long(wsIdStr),count,userID);
                    AssetUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsscan.success.copy"));

                }
                catch(ServiceDeskException se){
                	// Every ServiceDeskException gets the licence-violation message, whatever its
                	// error code.
                	logger.log(Level.SEVERE, "Exception occurred.", se);
					String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.nodeDisAction.licViolation");
					ServiceDeskUtil.addFailureMessage(request, message, false);
                 }
                catch(DataAccessException dae){
                    logger.log(Level.SEVERE, "Exception occurred.", dae);
                    // Database errors pass their error code to AssetUtil.handleException, with a
                    // fallback text under the key Default_Message.
                    Hashtable ht = new Hashtable();
                    ht.put("Default_Message", "Database exception while copying Workstation.");
                    AssetUtil.handleException(dae.getErrorCode(), request, ht);
                }
                catch(Exception e) {
                	// Any other exception gets the generic copy-problem message, and the form is
                	// shown again.
                	String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.copyWSAction.problemMsg");
                	logger.log(Level.SEVERE,message,e);
                    ServiceDeskUtil.addFailureMessage(request, message, true);
                }
            }
            return mapping.findForward("showCopyForm");
        }
        else if(userForm.getCancel() != null){
        }

        // A cancel, or any request without copy, falls through to here and shows the form for the
        // wsId request parameter.
        String wsId = request.getParameter("wsId");
        // Check whether the requested workstation is allowed to the user
        if(wsId != null && ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), new Long(wsId));
            if(!isUserAllowedToViewAsset) {
                // No authorization to view the given WS.
                return mapping.findForward("AuthError");
            }
        }
        // wsId may be null here, which leaves the form without a workstation id.
        userForm.setWsId(wsId);
        return mapping.findForward("showCopyForm");
    }
}
