/*
 * Runs an immediate inventory scan of one workstation, identified by the wsId request parameter,
 * from a Struts request. execute checks the "Scan Now" permission, sets the inventory tab title
 * and copies wsId into the WSForm. Under an MSP licence with scan-now enabled, it first stores the
 * workstation's account id in MSPThreadLocal. Only an action parameter of "scan" goes on, after an
 * optional restricted-access check, to handleScan. handleScan reads the id back from the form,
 * refuses excluded or scan-disabled devices and otherwise calls NodeDiscovery.scanDevice. Outcomes
 * are reported as request messages; authorization failures forward to "AuthError" and the normal
 * paths to "showlist".
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.form.WSForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WSAction extends Action{

    private static Logger logger = Logger.getLogger(WSAction.class.getName());
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
        
        
        // Check Permission here.
        if(! ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "Scan Now")){
            return mapping.findForward("AuthError");
        }
        
        // Tab name for this page
        String tabName =  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory");
        request.setAttribute("tabName", tabName);
        WSForm userForm = (WSForm) form;
       
    	String wsIdStr = request.getParameter("wsId");
    	logger.log(Level.INFO,"Workstation id as parameter : {0}",wsIdStr);
        // The id is put on the form before any check because handleScan reads it from the form,
        // not from the request.
        userForm.setWorkstationId(wsIdStr);
        // In MSP mode, the account owning this resource is read from RESOURCEACCOUNTMAPPING and
        // placed in MSPThreadLocal under the key "1" for the rest of this thread's work.
        if(ServiceDeskUtil.isMSPLicense()  && FeatureConfigurator.IS_SCAN_NOW_ENABLED)
        {
          try{
        	SelectQueryImpl sqlMap = new SelectQueryImpl(Table.getTable("RESOURCEACCOUNTMAPPING"));
            sqlMap.addSelectColumn(new Column("RESOURCEACCOUNTMAPPING", "*"));
        	Criteria criteria = new Criteria(new Column("RESOURCEACCOUNTMAPPING","RESOURCEID"),wsIdStr,0);
            sqlMap.setCriteria(criteria);
            DataObject dObjMap = ResourcesUtil.getInstance().get(sqlMap);
        	Row row = dObjMap.getFirstRow("RESOURCEACCOUNTMAPPING");
            String accountId =  row.get("ACCOUNTID").toString();
        	HashMap accMap = new HashMap();
            accMap.put("1", accountId);
            MSPThreadLocal.set(accMap); 
          }catch(Exception e){
        	  logger.log(Level.SEVERE,"Error while setting accountid in mspthreadlocal in WSAction execute {0}",e.getMessage()); 
          }
        }
        
        String actionName = request.getParameter("action");
        // The action value is trimmed and compared case-insensitively, so " Scan " qualifies; a
        // missing or different value only adds a failure message and still forwards to showlist.
        if (actionName != null && "scan".equalsIgnoreCase(actionName.trim())) {
            // Check whether the requested workstation is allowed to the user
            if (wsIdStr != null && ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                Long wsId = new Long(wsIdStr);
                
                boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId);
                if (!isUserAllowedToViewAsset) {
                    // No authorization to view the given WS.
                    request.setAttribute("technicianAllowed", "false");
                    return mapping.findForward("AuthError");
                }
            }
  
            handleScan(request, userForm);
            logger.log(Level.INFO, "{0}",request.getAttribute("wsId"));
        }
        else {
        	ServiceDeskUtil.addFailureMessage(request, "Invalid action triggered", true);
        }
        return mapping.findForward("showlist");
    }

    /**
    * Handles scan functionality. Calls NodeDiscovery.scanDevice().
    * @param request <code>HttpServletRequest</code> object.
    * @param form <code>WSForm</code> object.
    */
   private void handleScan(HttpServletRequest request, WSForm form ) {
       // Any exception not handled inside, including an unparsable id or a failed lookup, ends in
       // the outer catch, which adds a general failure message.
       try {
    	   String wsIdStr = form.getWorkstationId();
           
           if(wsIdStr != null) {
        	   // wsName is declared outside the inner try so the ServiceDeskException handler can
        	   // name the device in its error-log row.
        	   String wsName = null;
        	   try{
        		   Long wsId = new Long(wsIdStr);
        		   wsName= (String) DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), wsId, 0, false), "RESOURCENAME");
                   // The exclusion check runs before the scan-disabled check, so a device that is
                   // both is reported as excluded.
                   Boolean isExcludeFromScan = DiscoveryUtil.getInstance().isExcludeFromScan(wsName);
                   if(isExcludeFromScan){
                   	   ServiceDeskException se = new ServiceDeskException();
    		   		   se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
    		   		   throw se;
                   }
                   Boolean isScanDisabled = DiscoveryUtil.getInstance().isScanDisabled(wsName);
        		   if(isScanDisabled){
        			   ServiceDeskException se = new ServiceDeskException();
        			   se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_STATE_SCAN_DISABLED"));
        			   throw se;
        		   }
                   // This line is reached only when neither refusal check threw, so refused
                   // devices are never passed to scanDevice.
                   NodeDiscovery.getInstance().scanDevice(wsId, false , null,request,"Scan now");
            }catch(ServiceDeskException ae){
                	// The numeric error code is mapped back to its name so the two refusal cases
                	// can be told apart; any other name, or null, adds no message for the user.
                	String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(ae.getErrorCode()));
            			if(errorString != null){
            				if(errorString.equals("ER_WS_EXCLUDED")){
            					// Both refusal cases write the same Inventory error-log row text
            					// and differ only in the resource key of the info message they
            					// show.
            					String deviceList = "Excluded Device from Scan now in Asset details page: "+wsName;
            					DataObject errorLog = ResourcesUtil.getInstance().constructDataObject();
            					errorLog.addRow(AssetUtil.getInstance().getErrorRow(deviceList,"Inventory","-"));
            					ResourcesUtil.getInstance().add(errorLog);
                				String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.listview.excludedDevice.errorMsg");	
                				ServiceDeskUtil.addInfoMessage(request, errMsg);
            				}
            				else if(errorString.equals("ER_STATE_SCAN_DISABLED")){
            					String deviceList = "Excluded Device from Scan now in Asset details page: "+wsName;
            					DataObject errorLog = ResourcesUtil.getInstance().constructDataObject();
            					errorLog.addRow(AssetUtil.getInstance().getErrorRow(deviceList,"Inventory","-"));
            					ResourcesUtil.getInstance().add(errorLog);
                				String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.listview.scanDisabled.excludedDevice.errorMsg");	
                				ServiceDeskUtil.addInfoMessage(request, errMsg);
            				}
            			}
            }
           }
           else{
               // A missing workstation id is reported both as a failure message on the request and
               // as a SEVERE log entry.
               String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.scanWSAction.idMissingMsg");
               ServiceDeskUtil.addFailureMessage(request, message, false);
               logger.log(Level.SEVERE,message);
           }
       }
       catch(Exception e) {
           e.printStackTrace();
           // If the resource bundle lookup itself fails, a fixed English message is used so the
           // user still sees a failure.
           try {
               String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstation.scan.err.msg.generalfailure");
               ServiceDeskUtil.addFailureMessage(request, message, true);
               logger.log(Level.SEVERE,message);
           } catch (Exception e1) {
               e1.printStackTrace();
               ServiceDeskUtil.addFailureMessage(request, "General failure while performing the operation.", true);
           }
       }
   }
}
