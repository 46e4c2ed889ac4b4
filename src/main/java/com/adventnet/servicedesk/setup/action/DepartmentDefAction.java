/*
 * Serves the department admin screens through one Struts action whose execute method does a shared
 * setup and then branches on the mode parameter or the pressed form button. Setup checks admin
 * roles, picks the tab label, resolves the department id, CI id and CI type id, and loads the CI
 * attribute vectors the form renders. Add and update write through CMDBUtil and RoleUtils. Edit
 * fills the form via setDepartmentInfoInForm, and delete writes a JSON summary straight to the
 * response. The private helpers map CI ids, department ids and user links, and notifyPortalAdmins
 * switches the thread's MDH helpdesk context and restores it.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.form.DepartmentDefForm;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Apart from the logger and deptBuf the class has no fields, so every value the setup works out,
 * such as deptId, ciId, ciTypeId, siteID and isCMDBTab, travels as a local of execute into the
 * mode branches and the final routing.
 */
public class DepartmentDefAction extends Action 
{
    private static Logger logger = Logger.getLogger(DepartmentDefAction.class.getName());

    private StringBuffer deptBuf = new StringBuffer();

    /**
     * Returns the forward chosen by whichever branch ran. Any failed role, method or permission
     * check returns AuthError, and a delete returns null after its JSON body is already written.
     * An add that does not return inside its branch, and a request with no matching mode, both
     * fall through to the routing at the end of the method. Exceptions raised outside the branch
     * try blocks, such as from a non-numeric ciId parameter, propagate out to Struts.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // True only in an MDH setup for a user holding SDOrgAdmin. It keeps the Admin tab label
        // instead of CMDB, skips the department-to-CI lookup, the CI access check on update and CI
        // history, and sends add and update back to departmentPage.
        Boolean isESMDirectory=(MDHSettings.getInstance().isMDHSetup()&&ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"));
        String mode=request.getParameter("mode");
        
        // Rejects unless the user is SDOrgAdmin or SDAdmin, or is SDSiteAdmin with at least one
        // header site. A remote server rejects every user whatever their roles, because that test
        // is joined by the outer or.
        if((!request.isUserInRole("SDOrgAdmin") && !request.isUserInRole("SDAdmin")) && (!request.isUserInRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().getSites(null, "ForHeader").isEmpty()) || ServiceDeskUtil.getInstance().isRemoteServer())
        {
            return mapping.findForward("AuthError");
        }
        String tab= request.getParameter("tab");
        // userTabMap is static and keyed by the logged-in user's ID, so the Admin choice outlives
        // this request and is read back by getUserTabMapValue in the tab test below.
        if(tab!=null && tab.equals("Admin")){
        ServiceDeskUtil.userTabMap.put(ServiceDeskUtil.getInstance().getLoggedInUserID(request),"Admin");
        }
        boolean isCMDBTab=false;
       
          // The Admin label wins when the user is SDAdmin, an SDAccountAdmin on an MSP license, or
          // SDSiteAdmin, or when CMDB is off, provided the stored tab is not CMDB. Otherwise the
          // CMDB label is shown and isCMDBTab set, except for the MDH org admin, who keeps the
          // Admin label with isCMDBTab false. isCMDBTab later sends add, edit and the default
          // routing to the addDeptUnderCMDB forward.
          if((ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin") || (ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAccountAdmin")) || ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDSiteAdmin") || !CMDBUtil.getInstance().isCMDBEnabled(request)) && !"CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())){
                  request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));

          }else{
              if(!isESMDirectory){
                  request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
                    isCMDBTab=true;
                    }else{
                   request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
             }
          }
        
        DepartmentDefForm userForm = (DepartmentDefForm)form;
        // The deptID request parameter takes precedence over the value bound into the form.
        String deptId = request.getParameter("deptID");
        if(deptId==null){
          deptId=userForm.getDeptId();  
        }
        Long siteID=null;
               String message=null;
        String status=null;
        // For CMDB
        String ciTypeId = request.getParameter("ciTypeId");
        // Falls back to a request attribute of the same name when the parameter is absent.
        if(ciTypeId==null){
            ciTypeId = (String)request.getAttribute("ciTypeId");
        }
        Long ciId=null;
        String ciIdStr = request.getParameter("ciId");
        // The literal string "null" counts as absent, so ciId=null in a URL leaves ciId unset. Any
        // other non-numeric value makes new Long throw before any branch try block is reached.
        // Under restricted access the logged-in user must be allowed for that CI, or AuthError is
        // returned before anything is loaded.
        if(ciIdStr !=null && !ciIdStr.equals("null")){
              ciId = new Long(ciIdStr);
              if(ServiceDeskUtil.getInstance().isRestrictedAccess() && ciId !=null){
                  boolean isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), ciId);
                  if(!isUserAllowedToViewAsset){
                      return mapping.findForward("AuthError");
                  }
              }
        }

        // With a CI but no department id, DepartmentDefinition is joined to PortalDepartments on
        // DEPTID and filtered by the CI's id, recovering the department id and its site. When no
        // row comes back both stay null.
        if(ciId!=null && deptId==null){
            Criteria c = new Criteria(Column.getColumn("PortalDepartments", "CIID"), ciId,0);
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));                  
            query.addJoin(new Join("DepartmentDefinition", "PortalDepartments", new String[]{"DEPTID"},new String[]{"DEPTID"}, 1));
            query.addSelectColumn(Column.getColumn("PortalDepartments", "ID"));            
            query.addSelectColumn(Column.getColumn("PortalDepartments", "DEPTID"));         
            query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));            
            query.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
            query.setCriteria(c);
            DataObject dO= DataAccessUtil.getInstance().get(query);
            if(dO.containsTable("DepartmentDefinition")){
                Row ciRow =dO.getFirstRow("DepartmentDefinition");
               deptId = ((Long)ciRow.get("DEPTID")).toString();
               siteID = (Long)ciRow.get("SITEID");
            }
        }
        // A known CI overrides any ciTypeId passed in, so the attribute layout follows that CI's
        // own type.
        if(ciId!=null ){
            Long ciTypeIdL= CMDBUtil.getInstance().getCITypeId(ciId);
            ciTypeId = ciTypeIdL.toString();
        }
        // With no CI and no usable type id, the type defaults to the one returned for the edited
        // CI type "Department".
        if(ciTypeId==null || ciTypeId.equals("null")){
            Long ciTypeIdL= CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Department"));
            ciTypeId = ciTypeIdL.toString();
        }
        // Publishes the resolved type id and builds CIInfo, whose first element carries the
        // property vectors for the form. The edit and editCI cases with a CI also expose that CI's
        // InstanceAttributes rows as CIInstanceAttrDO.
        if(ciTypeId!=null && !ciTypeId.equals("null")){
                request.setAttribute("ciTypeId", ciTypeId);
                Vector CIInfo = new Vector();
                if(mode !=null && mode.equals("edit") && ciId != null){
                    SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("InstanceAttributes")); 
                    sqImpl.addSelectColumn(Column.getColumn("InstanceAttributes", "*"));
                    Criteria c = new Criteria(Column.getColumn("InstanceAttributes", "CIID"), ciId,0);
                    sqImpl.setCriteria(c);
                    DataObject CIInstanceAttrDO = DataAccessUtil.getInstance().get(sqImpl);
                    request.setAttribute("CIInstanceAttrDO", CIInstanceAttrDO);
                }
                // One source fills CIInfo. With a known CI in edit or editCI mode it holds the
                // attributes with that CI's values. Outside the MDH org-admin case, edit mode uses
                // the values of the department's own CI found from deptId. Otherwise it holds the
                // bare attribute definitions for a new form. If the department has no CI, CIInfo
                // stays empty and the column additions below are skipped.
                if(ciId!=null && mode !=null && (mode.equals("edit") || mode.equals("editCI"))){
                    CIInfo = CMDBUtil.getInstance().getCITypeAttributesWithValues(new Long(ciTypeId),request,ciId);
                    SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("InstanceAttributes")); 
                    sqImpl.addSelectColumn(Column.getColumn("InstanceAttributes", "*"));
                    Criteria c = new Criteria(Column.getColumn("InstanceAttributes", "CIID"), ciId,0);
                    sqImpl.setCriteria(c);
                    DataObject CIInstanceAttrDO = DataAccessUtil.getInstance().get(sqImpl);
                    request.setAttribute("CIInstanceAttrDO", CIInstanceAttrDO);
                }else if(!isESMDirectory && deptId!=null && !"".equals(deptId) && "edit".equals(mode)){
                    ciId = CMDBUtil.getInstance().getCIIDForDepartment(new Long(deptId));
                    if(ciId!=null){
                    CIInfo = CMDBUtil.getInstance().getCITypeAttributesWithValues(new Long(ciTypeId),request,ciId);
                    }
                }else{
                    CIInfo = CMDBUtil.getInstance().getCITypeAttributes(new Long(ciTypeId),request);
                }
                // updateAdditionalAttributes adds the Name, Site and Description columns to these
                // vectors in place, so CIInfo is published only after they are aligned.
                if(CIInfo.size()>0){
                Vector CIInfoProp = (Vector)CIInfo.get(0); // Property vectors: names, types, field types, mappings, default values...
                // updating additional fields                
                updateAdditionalAttributes(request, CIInfoProp,siteID);
                    request.setAttribute("CIInfoProp", CIInfo);
                }
        }
            // Add branch, taken for the add button or mode=add. Only POST requests from users with
            // the CreateDept permission get past the first two checks; anything else returns
            // AuthError.
            if(userForm.getAddButton()!=null || "add".equals(mode))
        {
            if(!"POST".equals(request.getMethod()))
            {
                return mapping.findForward("AuthError");
            }
           // Added for Permission Handler
                if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateDept")){
                   
                    // permission is there continue with the code
                }else{
                    return mapping.findForward("AuthError");// Permission isn't there.Directly throw the auth err
                    }
                // Added for Permission Handler  done          
                DataObject addDeptDO=null;
                try{
                    Long siteId=null;
                    String location=userForm.getLocation();
                    // The sentinels "-1", "null", "None", the empty string and a trimmed
                    // "undefined" all mean no site and leave siteId null. For example "12" becomes
                    // 12, while "-1" stays null. A non-numeric value makes new Long throw, which
                    // the generic catch below turns into a rollback and a failure message.
                    if(location!=null&&!location.equals("-1")&&!location.equals("null")&&!"None".equals(location)&&!"".equals(location)&&!location.trim().equals("undefined"))
                    {
                        siteId=new Long(location);
                    }
                    // Users without SDAdmin under restricted access may add a department without a
                    // site only if they hold "Resources not in any site". With a site, its id must
                    // be a key of their site map from getUserSites.
                    if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")&&ServiceDeskUtil.getInstance().isRestrictedAccess()){
                         if(siteId==null && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
                             return mapping.findForward("AuthError");
                         }else if(siteId!=null){
                              Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getLoggedInUserID(request));
                              if(!siteDetails.containsKey(siteId)){
                                  return mapping.findForward("AuthError");
                              }                              
                         }
                    }
                    
                    // The CI attribute values are read from the request into the form before
                    // handleAddCI, which takes everything from the form and returns the created
                    // rows. ciIds collects the CIs of copies made for other sites.
                    HashMap dataMap = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
                    userForm.setAllCIDataHash(dataMap);
                    ArrayList ciIds = new ArrayList();
                    addDeptDO= CMDBUtil.getInstance().handleAddCI(userForm);
                    // roleDetails must look like {"orgroles":[{"role_details":[...]}]}. The first
                    // element's role_details is sent as {"role_associations":[...]}. A parse or
                    // update failure here is logged and added as a failure message and does not
                    // roll back, so the department stays created.
                    if(!ServiceDeskUtil.getInstance().isAssetBuild()){
                        try {
                        String roleObj = userForm.getRoleDetails();
                        JSONObject roleJson = new JSONObject(roleObj);
                        // The new department's id is read from the DepartmentDefinition row of the
                        // object handleAddCI returned.
                        Long itemID   = (Long)addDeptDO.getFirstValue("DepartmentDefinition","DEPTID");
                        JSONArray inputArr=roleJson.getJSONArray("orgroles");
                        // An empty orgroles array is turned into an exception so the same catch
                        // handles it like a parse failure.
                        if(inputArr.length()<=0)
                        {
                        throw new Exception("Error while updating organization roles assignment.");
                        }
                        inputArr=inputArr.getJSONObject(0).getJSONArray("role_details");
                        JSONObject deptJson=new JSONObject();
                        deptJson.put("role_associations", inputArr);
                        RoleUtils.getInstance().updateAdminEntity("department", itemID, deptJson);
                        }catch(Exception e){
                        message="error while parsing JSON";
                        status="400";
                        logger.log(Level.SEVERE," Exception while updating the department roles : ",e);
                        ServiceDeskUtil.addFailureMessage(request,message,true);
                        }
                    }
                    
                    // With no site chosen, outside asset builds and MDH setups, the department is
                    // also created in each site from getCopyDefaultSettingsSites. The form's
                    // location is overwritten with each site id in turn, so after the loop it
                    // holds the last site rather than the user's choice. A DataAccessException for
                    // one site is logged at INFO and the loop goes on. Any other exception leaves
                    // the loop and reaches the outer catch, which rolls back.
                    if(siteId==null && (!ServiceDeskUtil.getInstance().isAssetBuild() && !MDHSettings.getInstance().isMDHSetup())){
                        ArrayList refSites = AdminOperationalUtil.getInstance().getCopyDefaultSettingsSites(new Integer(3));
                        for(int siteIndex = 0; siteIndex < refSites.size(); siteIndex++){
                            String deptToBeAddedTo = refSites.get(siteIndex).toString();
                            userForm.setLocation(deptToBeAddedTo);
                            try {
                            DataObject ciDo= CMDBUtil.getInstance().handleAddCI(userForm);
                            ciIds.add(ciDo.getFirstValue("CI", "CIID"));
                            String roleObj = userForm.getRoleDetails();
                            JSONObject roleJson = new JSONObject(roleObj);
                            // For a copy, the department id comes from the copy's CI id through
                            // getDeptIdFromCiid, since only the copy's CI row is read from its
                            // object.
                            Long itemID   = RoleUtils.getInstance().getDeptIdFromCiid((Long)ciDo.getFirstValue("CI","CIID"));
                            JSONArray inputArr=roleJson.getJSONArray("orgroles");
                            if(inputArr.length()<=0)
                            {
                            throw new Exception("Error while updating organization roles assignment.");
                            }
                            inputArr=inputArr.getJSONObject(0).getJSONArray("role_details");
                            JSONObject deptJson=new JSONObject();
                            deptJson.put("role_associations", inputArr);
                            RoleUtils.getInstance().updateAdminEntity("department", itemID, deptJson);
                            }catch(DataAccessException dae){
                                logger.log(Level.INFO, "Department may be already available in the copy site.", dae);
                            }
                        }
                        // The criterion matches departments by the original's DEPTNAME. It is
                        // handed to addConfigToReferedSites together with the original object and
                        // the copies' ciIds.
                        Criteria crit1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"),addDeptDO.getFirstValue("DepartmentDefinition","DEPTNAME"),0);
                        AdminOperationalUtil.getInstance().addConfigToReferedSites(addDeptDO, "Department", crit1, ciIds);
                    }
                    
                    logger.exiting("DepartmentDefAction", "addDepartmentInfo",addDeptDO);
                    
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Department", "Adding department : "+userForm.getDepartmentName(), "", 2 , 1);
                   
                    SDResourceBundle bnd = new SDResourceBundle(request);
                    message=bnd.getString("sdp.admin.department.adddepartment.success");
                    status="200";
                    ServiceDeskUtil.addSuccessMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.adddepartment.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.adddepartment.success")));
                }catch(DataAccessException dae)
                {
                     // Rolls back, then lets handleException map the error code through ht; an
                     // error code of -9999 is passed on as 1003. A second failure message is added
                     // only when the exception text is exactly "Duplicate entry for key".
                     ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Department.");
                    Hashtable ht=new Hashtable();
                    ht.put("ER_DUP_ENTRY",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.adddepartment.failure.duplicate"));
                    ht.put("ER_NO_REFERENCED_ROW",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.adddepartment.failure.noreference"));
                    ht.put("ER_BAD_NULL_ERROR",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.adddepartment.failure.nullvalue"));
                    ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.adddepartment.failure.defaulterror"));
                    int errorCode=dae.getErrorCode();
                    if ( errorCode == -9999)    
                        errorCode = 1003;
                    ServiceDeskUtil.getInstance().handleException(errorCode,request,ht);
                    logger.log(Level.SEVERE,"Exception while adding the department details ",dae);
                    message=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.adddepartment.failure.duplicate");
                    status="400";
                    if(dae.getMessage().equals("Duplicate entry for key"))
                    {
                        ServiceDeskUtil.getInstance().addFailureMessage(request,message, false);
                    }
                }catch(Exception e)
                {
                     // Any other exception also rolls back and adds the default failure message.
                     // It then writes a system log entry naming the NAME request parameter and the
                     // exception text.
                     ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Department.");
                    ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.adddepartment.failure.defaulterror"),true);
                    logger.log(Level.SEVERE," Exception while adding the department details : ",e);
                    message=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.department.new.errormessage");
                    status="400";
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Department", "Exception while adding the Department :"+request.getParameter("NAME"), e.toString(), 1 , 1);                  
                }
                // Runs whether the add succeeded or failed, so the MDH org admin always goes back
                // to departmentPage.
                if(isESMDirectory)
                {
                    return mapping.findForward("departmentPage");
                }
     
                // With CMDB on and a CI row in the result, the browser is redirected to the CI
                // Info page with the relationship form opened. The separator depends on whether
                // the forward path already holds a query: "/ci.do" becomes
                // "/ci.do?showAddRelationshipForm=true&ciId=42&fromcmdbadd=add", while
                // "/ci.do?x=1" gets "&" instead.
                ActionForward af = mapping.findForward("CI Info");
                String path = af.getPath();
                if(CMDBUtil.getInstance().isCMDBEnabled(request)){
                    if(addDeptDO!=null && addDeptDO.containsTable("CI")){
                        Row ciRow = addDeptDO.getFirstRow("CI");
                        ciId = (Long)ciRow.get("CIID");
                        if(path.contains("?")){
                            path = path + "&showAddRelationshipForm=true&ciId="+ciId+"&fromcmdbadd=add";
                        }else{
                            path = path + "?showAddRelationshipForm=true&ciId="+ciId+"&fromcmdbadd=add";
                            }
                        af = new ActionForward(path);
                        af.setRedirect(true);
                        return af;
                    }
                }else{
                    // With CMDB off, an MDH organization admin returns to departmentPage. With
                    // CMDB on but no CI row, control goes on to the isCMDBTab check.
                    if(MDHSettings.getInstance().isOrganizationAdmin()){
                      return mapping.findForward("departmentPage");
                    }
                }
                // On the CMDB tab the add returns to addDeptUnderCMDB with the type and page
                // parameters appended after "?". If neither this nor the org-admin case applies,
                // the branch ends without returning and execute's final routing picks the page.
                if(isCMDBTab){
                String pageFor = "department";
                af = mapping.findForward("addDeptUnderCMDB");
                path = af.getPath();
                path = path + "?ciTypeId="+ciTypeId+"&task="+pageFor+"&forwardTo="+pageFor;
                af = new ActionForward(path);
                return af;
                }else{
                    if(MDHSettings.getInstance().isOrganizationAdmin()){
                    return mapping.findForward("departmentPage");
                    }
                }
                 
            // For Updating the Department Details
        }else if( userForm.getSaveButton()!=null || "update".equals(mode))
        {
            // Update branch, taken for the save button or mode=update. Like add it requires POST,
            // and it requires the ModifyDept permission.
            if(!"POST".equals(request.getMethod())){
                logger.log(Level.INFO,"Error Thrown for Get Request");
                return  mapping.findForward("AuthError");
            }
            if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyDept")){
                // permission is there continue with the code
            }else{
                return mapping.findForward("AuthError");// Permission isn't there.Directly throw the auth err
            }
            try
            {
                Long siteId=null;
                String location=userForm.getLocation();
                // Same site sentinels as in the add branch. A non-numeric value throws into the
                // generic catch, which rolls back.
                if(location!=null&&!location.equals("-1")&&!location.equals("null")&&!"None".equals(location)&&!"".equals(location)&&!location.trim().equals("undefined"))
                {
                    siteId=new Long(location);
                }
                // Outside the MDH org-admin case, restricted access requires the user to be
                // allowed for the department's CI, which is looked up from deptId. A missing or
                // non-numeric deptId makes new Long throw into the generic catch.
                if(!isESMDirectory && ServiceDeskUtil.getInstance().isRestrictedAccess()){ 
                    boolean isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), CMDBUtil.getInstance().getCIIDForDepartment(new Long(deptId)));
                    if(!isUserAllowedToViewAsset){
                        return mapping.findForward("AuthError");
                    }
                }
                // Same site rules as for add: no site needs the "Resources not in any site" role,
                // and a chosen site must be one of the user's sites.
                if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")&&ServiceDeskUtil.getInstance().isRestrictedAccess()){
                    if(siteId==null &&  !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
                       return mapping.findForward("AuthError");
                    }else if(siteId!=null){
                         Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getLoggedInUserID(request));
                         if(!siteDetails.containsKey(siteId)){
                             return mapping.findForward("AuthError");
                         }                              
                    }
                }
                // The current department's name is set as a request attribute before any write, so
                // it is present even when the update fails later.
                DataObject depDO = CMDBUtil.getInstance().getDepartmentDetails(new Long(deptId), request);
                if(depDO.containsTable("DepartmentDefinition"))
                {
                    request.setAttribute("departmentName",depDO.getFirstValue("DepartmentDefinition","DEPTNAME"));
                }
                
                HashMap dataMap = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
                userForm.setAllCIDataHash(dataMap);
                // The CI history object is built on the form before updateCIDetails runs. It is
                // saved afterwards only when it is non-empty and holds both the CIHistory and
                // CIHistoryDetails tables.
                if(ciId !=null && !isESMDirectory){ //ESM directory does not maintain CI history.
                    // Construct DO for CI History DO
                    CMDBUtil.getInstance().constructDOForCIhistoryInfo(userForm,ciId);
                }
               CMDBUtil.getInstance().updateCIDetails(userForm);
                
               DataObject ciHisDetailsDO  = userForm.getCiHisDetailsDO();
               if(ciHisDetailsDO!=null && !ciHisDetailsDO.isEmpty() && ciHisDetailsDO.containsTable("CIHistory") && ciHisDetailsDO.containsTable("CIHistoryDetails")){
			          ResourcesUtil.getInstance().add(ciHisDetailsDO);
                        }
                
                // Role associations are replaced outside asset builds when the setup is not MDH or
                // the user is the MDH org admin. Unlike in the add branch, a malformed roleDetails
                // value or an empty orgroles array is not caught here. It rolls back the whole
                // update through the generic catch.
                if(!ServiceDeskUtil.getInstance().isAssetBuild() && (!MDHSettings.getInstance().isMDHSetup() || isESMDirectory)){
                    String roleObj = userForm.getRoleDetails();
                    JSONObject roleJson = new JSONObject(roleObj);
                    JSONArray inputArr=roleJson.getJSONArray("orgroles");
                    if(inputArr.length()<=0)
                    {
                    throw new Exception("Error while updating organization roles assignment.");
                    }
                    inputArr=inputArr.getJSONObject(0).getJSONArray("role_details");
                    JSONObject deptJson=new JSONObject();
                    deptJson.put("role_associations", inputArr);
                    RoleUtils.getInstance().updateAdminEntity("department", Long.valueOf(deptId), deptJson);
                }
                
                ServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.savedepartment.success"));
                message=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.savedepartment.success");
                status="200";
                request.setAttribute("operation_success", message);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Department", "Updating Department : "+userForm.getDepartmentName(), "", 2 , 2);
            }
            catch(ServiceDeskException sde)
            {
                // Each catch rolls back the update. ServiceDeskException and DataAccessException
                // codes are mapped through ht by handleException, and the exact duplicate text
                // again adds an extra failure message.
                ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Department : " + deptId);
                Hashtable ht=new Hashtable();
                ht.put("ER_NO_DATA_EXISTS",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.savedepartment.failure.nodata"));
                ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.savedepartment.failure.defaulterror"));
                ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(),request,ht);
                logger.log(Level.SEVERE,"Exception while saving the department.",sde);
                message=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.asset.autoassign.successmsg");
                status="400";
            }catch(DataAccessException dae)
            {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Department : " + deptId);
                Hashtable ht=new Hashtable();
                ht.put("ER_DUP_ENTRY",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.savedepartment.failure.duplicate"));
                ht.put("ER_NO_REFERENCED_ROW",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.savedepartment.failure.noreference"));
                ht.put("ER_BAD_NULL_ERROR",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.savedepartment.failure.nullvalue"));
                ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.savedepartment.failure.defaulterror"));
                ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);
                logger.log(Level.SEVERE,"Exception while saving the department details ",dae);
                message=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.adddepartment.failure.duplicate");
                status="400";
                if(dae.getMessage().equals("Duplicate entry for key"))
                {
                    ServiceDeskUtil.getInstance().addFailureMessage(request,message, false);
                }
            }catch(Exception e)
            {
                // Rolls back, adds the default save failure message and logs the NAME parameter
                // together with deptId.
                ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Department : " + deptId);
                ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.savedepartment.failure.defaulterror"),true);
                logger.log(Level.SEVERE," Exception while saving the department details : ",e);
                message=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.department.save.errormessage");
                status="400";
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Department", "Exception while adding the Department :"+request.getParameter("NAME")+"DepartId:"+deptId, e.toString(), 1 , 2);
            }
            // The MDH org admin returns to departmentPage. With CMDB on, the CI Info forward gets
            // ciId appended with "?" or "&" depending on its path, and is returned as a plain
            // forward, not a redirect as after an add. Otherwise the result is departmentPage.
            if(isESMDirectory)
            {
                return mapping.findForward("departmentPage");
            }
            if(CMDBUtil.getInstance().isCMDBEnabled(request)){
                ActionForward af = mapping.findForward("CI Info");
                String path = af.getPath();
                if(path.contains("?")){
                    path = path + "&ciId="+ciId;
                }else{
                    path = path + "?ciId="+ciId;
                }
                af = new ActionForward(path);
                return af;
            }else{
            return mapping.findForward("departmentPage");
            }
            //-------------- For Editing the department details
        }else if("edit".equals(mode))
        {
            // Edit branch, which loads an existing department into the form for display. It
            // requires ModifyDept but, unlike add, update and delete, does not require POST.
            if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyDept")){
                return mapping.findForward("AuthError");
            }
            String departmentID = deptId;                                 
            Long deptIdL = null;                     
            // Without a department ID, the department is found from the CI through
            // PortalDepartments.
            if(departmentID==null && ciId!=null){
                Criteria c = new Criteria(Column.getColumn("PortalDepartments", "CIID"), ciId,0);                
                DataObject dO= DataAccessUtil.getInstance().get("PortalDepartments",c);
                if(dO.containsTable("PortalDepartments")){
                    Row ciRow =dO.getFirstRow("PortalDepartments");
                   deptIdL = (Long)ciRow.get("DEPTID");
                }
            }else if(departmentID!=null && !"".equals(departmentID)){
                deptIdL = new Long(departmentID) ;   
            }
            try
            {
                // The returned map is discarded; the form fields and request attributes set inside
                // carry the data to the page. A null deptIdL, as when deptID is empty or no
                // PortalDepartments row matched the CI, leaves the form unchanged.
                setDepartmentInfoInForm(deptIdL, request,userForm);
                status="200";
                message=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.asset.autoassign.successmsg");
                }
            catch(ServiceDeskException sde)
            {
                // Load failures are reported through handleException or a failure message, and the
                // page is still chosen below as for a successful load.
                Hashtable ht=new Hashtable();
                ht.put("ER_NO_DATA_EXISTS",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.editdepartment.failure.nodata"));
                ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.editdepartment.failure.defaulterror"));
                ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(),request,ht);
                logger.log(Level.SEVERE,"Exception while fetching the department details ",sde);
                status="400";
                message=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.department.fetch.errormessage")+sde;
            }catch(DataAccessException dae)
            {
                Hashtable ht=new Hashtable();
                ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.editdepartment.failure.defaulterror"));
                ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);
                logger.log(Level.SEVERE,"Exception while fetching the department details ",dae);
                status="400";
                message=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.department.fetch.errormessage")+dae;
            }catch(Exception e)
            {
                ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.editdepartment.failure.defaulterror"),true);
                logger.log(Level.SEVERE," Exception while trying to get the department details : ",e);
                status="400";
                message=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.department.fetch.errormessage")+e;
            }
            // On the CMDB tab the type id defaults to the Department type and is replaced by the
            // CI's own type when a CI is known. Otherwise departmentPage is returned with
            // showWizard set. Its extra parameters are joined with "&" rather than chosen by the
            // presence of "?".
            if(isCMDBTab){
                String pageFor = "department";
                ActionForward af = mapping.findForward("addDeptUnderCMDB");
                String path = af.getPath();
                    Long ciTypeIdL  = CMDBUtil.getInstance().getCITypeId( CMDBUtil.getInstance().getEditedCIType("Department"));
                    if(ciId!=null){
                            ciTypeIdL  = CMDBUtil.getInstance().getCITypeId(ciId);
                    }
                path = path + "?ciTypeId="+ciTypeIdL.toString()+"&task="+pageFor+"&forwardTo="+pageFor;
                af = new ActionForward(path);
                return  af;
            }else{
                ActionForward af = mapping.findForward("departmentPage");
                request.setAttribute("showWizard", "true");
                String path = af.getPath();
                path = path + "&forwardTo=department&task=department";
                af = new ActionForward(path);
                return  af;
            }
                                             
        }else if("delete".equals(mode))
        {
            // Delete branch; it requires POST and DeleteDept. deptID may repeat, one value per
            // selected row. In the MDH org-admin path the values are department ids; otherwise
            // they are CI ids.
            if(!"POST".equals(request.getMethod()))
            {
                return mapping.findForward("AuthError");
            }
            if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "DeleteDept")){
                // permission is there continue with the code
            }else{
                return mapping.findForward("AuthError");// Permission isn't there.Directly throw the auth err
            }
            String [] deptIDs = request.getParameterValues("deptID");
            // Departments linked to any user through UserDepartment are reported under failure and
            // never deleted. For example, deptID 5 and 7 with a user in 7 yields failure [7] and a
            // delete attempt for 5 only.
            if(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))
            {
                JSONObject result = new JSONObject();
                JSONArray successDepts = new JSONArray();
                JSONArray failedDepts = new JSONArray();
                JSONArray inActiveDepts = new JSONArray();

                ArrayList<Long> deptToDelete = new ArrayList<>();
                for(int i=0;i<deptIDs.length;i++){
                        deptToDelete.add(new Long(deptIDs[i]));
                }

                if(deptToDelete.size()>0) {
                    ArrayList userDepts = getUserDepartments(deptIDs);
                    deptToDelete.removeAll(userDepts);

                    for (int i = 0; i < userDepts.size(); i++) {
                        failedDepts.put(new JSONObject().put("id", userDepts.get(i)).put("name", ServiceDeskUtil.getInstance().getDepartmentNameFromCache((Long) userDepts.get(i))));
                    }
                }
                ArrayList notifyDepts= new ArrayList();
                for(int i=0;i<deptToDelete.size();i++){
                    message = CMDBUtil.getInstance().deleteDept(deptToDelete.get(i),request);
                    Long deptIdToDelete = deptToDelete.get(i);
                    String deptName = ServiceDeskUtil.getInstance().getDepartmentName(deptIdToDelete);
                    JSONObject dept = new JSONObject();
                    dept.put("id", deptIdToDelete);
                    dept.put("name", deptName);
                    dept.put("message", message);
                    // deleteDept reports through its returned text. Text containing "Exception"
                    // after its first character, or equal to the referenced-failure message, files
                    // the department as inactive and queues its name for notification. Any other
                    // text counts as success.
                    if(message.indexOf("Exception")>0||message.equals(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.deletedepartment.failure.referenced")))
                    {
                        inActiveDepts.put(dept );
                        notifyDepts.add(deptName);
                    }
                    else {
                        successDepts.put(dept);
                    }
                }
                // Names of inactive departments are announced to every helpdesk instance before
                // the response is written.
                notifyPortalAdmins(notifyDepts);
                result.put("success", successDepts);
                result.put("failure", failedDepts);
                result.put("inactive", inActiveDepts);

                JSONObject departments = new JSONObject();
                departments.put("department", result);
                // The JSON {"department":{"success":[...],"failure":[...],"inactive":[...]}} is
                // sent as an attachment. Returning null tells Struts the response is complete and
                // no forward follows.
                response.setContentType("text/json");
                response.setCharacterEncoding("UTF-8");
                response.setHeader("Content-disposition", "attachment; filename=departmentResponse.json");
                PrintWriter pout=response.getWriter();
                pout.print(departments);
                pout.close();
                deptBuf.setLength(0);
                return null;
            }

            JSONObject result = new JSONObject();
            JSONArray successDepts = new JSONArray();
            JSONArray failedDepts = new JSONArray();
            JSONArray inActiveDepts = new JSONArray();

            ArrayList<Long> deptToDelete = new ArrayList<>();
            HashMap<Long,Long> deptCiidVsDeptId=new HashMap<>();
            // CI ids whose department has user links go to failure with the department's name, and
            // deptIDs is rebuilt from the rest. With deptID 101 and 102 and users in 101's
            // department, failure holds 101 and deptIDs becomes just 102.
            if(deptIDs.length>0) {
                deptCiidVsDeptId = getUserDepartmentsFromCiid(deptIDs);
                ArrayList<Long> deptCiidsInAssociationWithUsers= new ArrayList<>();
                    for(Long deptCiid : deptCiidVsDeptId.keySet()){
                        deptCiidsInAssociationWithUsers.add(deptCiid);
                    }

                for(String deptCiid:deptIDs){
                    if(!deptCiidsInAssociationWithUsers.contains(new Long(deptCiid))) {
                        deptToDelete.add(new Long(deptCiid));
                    }
                }

                for (int i = 0; i < deptCiidsInAssociationWithUsers.size(); i++) {
                    Long deptCiid = deptCiidsInAssociationWithUsers.get(i);
                    JSONObject failedDept = new JSONObject();
                    failedDept.put("id", deptCiid.toString());
                    failedDept.put("name", ServiceDeskUtil.getInstance().getDepartmentName(deptCiidVsDeptId.get(deptCiid)));
                    failedDepts.put(failedDept);
                }

                deptIDs = new String[deptToDelete.size()];
                for(int i=0;i<deptToDelete.size();i++){
                    deptIDs[i] = deptToDelete.get(i).toString();
                }
            }
            // The CI-to-department map is rebuilt for the remaining ids so names can be looked up
            // for failed and inactive entries.
            deptCiidVsDeptId = getDeptCiidVsDeptId(deptIDs);
            for(int i = 0;i < deptIDs.length;i++){
                // Under restricted access, each CI the user is not allowed for is reported as
                // failed with the delete error message and skipped. The others go through
                // deleteDept and are classed as in the MDH path, with success entries carrying
                // only id and message.
                if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getLoggedInUserID(request), new Long(deptIDs[i]))){ 
                    message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.department.delete.errormessage");
                    status="400";
                    JSONObject failedDept = new JSONObject();
                    failedDept.put("id", deptIDs[i]);
                    failedDept.put("name",ServiceDeskUtil.getInstance().getDepartmentName(deptCiidVsDeptId.get(new Long(deptIDs[i]))));
                    failedDept.put("message", message);
                    failedDepts.put(failedDept);
                }else{
                    message=CMDBUtil.getInstance().deleteDept(new Long(deptIDs[i]),request);
                    status="200";
                    if(message.indexOf("Exception")>0||message.equals(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.deletedepartment.failure.referenced")))
                    {
                        status="400";
                    }
                    if("200".equals(status)){
                        JSONObject successDept = new JSONObject();
                        successDept.put("id", deptIDs[i]);
                        successDept.put("message", message);
                        successDepts.put(successDept );
                    } else {
                        JSONObject inactiveDept = new JSONObject();
                        inactiveDept.put("id", deptIDs[i]);
                        inactiveDept.put("name",ServiceDeskUtil.getInstance().getDepartmentName(deptCiidVsDeptId.get(new Long(deptIDs[i]))));
                        inactiveDept.put("message", message);
                        inActiveDepts.put(inactiveDept);
            }
        }
    }
            result.put("success", successDepts);
            result.put("failure", failedDepts);
            result.put("inactive", inActiveDepts);
            
            JSONObject departments = new JSONObject();
            departments.put("department", result);
            // This path answers with application/json, while the MDH path uses text/json; the body
            // shape is the same.
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-disposition", "attachment; filename=departmentresponse.json");
            PrintWriter pout=response.getWriter();
            pout.print(departments);
            pout.close();
            deptBuf.setLength(0);
            return null;
        }
          // Final routing, reached by a request without a matching mode and by an add that did not
          // return earlier. The CMDB tab goes to addDeptUnderCMDB with ciTypeId, and everything
          // else goes to departmentPage.
          if(isCMDBTab){
                String pageFor = "department";
                ActionForward af = mapping.findForward("addDeptUnderCMDB");
                String path = af.getPath();
                path = path + "?ciTypeId="+ciTypeId+"&task="+pageFor+"&forwardTo="+pageFor;
                af = new ActionForward(path);
                return  af;
            }else{
             ActionForward af = mapping.findForward("departmentPage");
             return af;
          }
    }

    /**
     * Maps each CI id to its DEPTID from PortalDepartments rows filtered by CIID against the given
     * ids. Ids with no row are absent from the map, so a later get on them returns null.
     */
    private HashMap getDeptCiidVsDeptId(String[] deptCiids) throws Exception{
        HashMap result = new HashMap();
        DataObject dObj = DataAccessUtil.getInstance().get("PortalDepartments",new Criteria(Column.getColumn("PortalDepartments","CIID"),deptCiids,8));
        Iterator itr = dObj.getRows("PortalDepartments");
        while(itr.hasNext()){
            Row r = (Row)itr.next();
            result.put(r.getLong("CIID"),r.getLong("DEPTID"));
        }
        return result;
    }

    /**
     * Finds which of the given CI ids belong to departments that have at least one UserDepartment
     * row. UserDepartment is joined to PortalDepartments on DEPTID and filtered by CIID. Each user
     * row is then matched back to its PortalDepartments row inside the same result.
     */
    private HashMap getUserDepartmentsFromCiid(String[] deptCiids)
            throws Exception {
        HashMap result = new HashMap();
        SelectQuery query = new SelectQueryImpl(Table.getTable("UserDepartment"));

        query.addJoin(new Join("UserDepartment", "PortalDepartments", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 1));
        query.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
        query.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
        query.addSelectColumn(Column.getColumn("PortalDepartments", "ID"));            
        query.addSelectColumn(Column.getColumn("PortalDepartments", "CIID"));            
        query.addSelectColumn(Column.getColumn("PortalDepartments", "DEPTID"));
        query.setCriteria(new Criteria(Column.getColumn("PortalDepartments","CIID"),deptCiids,8));   
       
       DataObject userDeptDO = DataAccessUtil.getInstance().get(query);
        
        // No rows, or no UserDepartment table in the result, gives an empty map, so the caller
        // keeps every id for deletion.
        if(userDeptDO != null && userDeptDO.containsTable("UserDepartment")){

            Iterator itr = userDeptDO.getRows("UserDepartment");       
            while(itr.hasNext())
            {
                Row row = (Row) itr.next();
                Long deptId = (Long)row.get("DEPTID");

                Row portalDeptRow = userDeptDO.getRow("PortalDepartments", new Criteria(Column.getColumn("PortalDepartments","DEPTID"),deptId,0));
                if(portalDeptRow != null){
                    Long deptCiid = portalDeptRow.getLong("CIID");
                    Long pdDeptId = portalDeptRow.getLong("DEPTID");
                    // Many users can share a department, so only the first DEPTID seen is kept for
                    // each CIID.
                    if(!result.keySet().contains(deptCiid)){
                        result.put(deptCiid,pdDeptId);
                    }
                }
            }
         }
        return result;
    }

    /**
     * Returns the distinct DEPTIDs among the given department ids that have at least one
     * UserDepartment row. They are Long values, so removeAll in execute can compare them with the
     * parsed ids.
     */
    private ArrayList getUserDepartments(String [] deptIds) throws Exception{

        ArrayList result=new ArrayList();
        SelectQuery query = new SelectQueryImpl(Table.getTable("UserDepartment"));

        query.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
        query.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
        query.setCriteria(new Criteria(Column.getColumn("UserDepartment","DEPTID"),deptIds,8));   
       
       DataObject userDeptDO = DataAccessUtil.getInstance().get(query);
        
        if(userDeptDO != null && userDeptDO.containsTable("UserDepartment")){

            Iterator itr = userDeptDO.getRows("UserDepartment");       
            while(itr.hasNext())
            {
                Row row = (Row) itr.next();
                Long deptId = (Long)row.get("DEPTID");
                // The contains check keeps each department once, however many users it has.
                if(deptId!=null && !result.contains(deptId)){
                    result.add(deptId);
                }
            }
         }
        
        return result;
       
    }
    /**
     * Copies a department's stored fields into both the form and a map keyed by NAME, DEPTHEADID,
     * DESCRIPTION, SITE and isDeleted, then loads its role associations. A null id only yields a
     * map with an ERROR entry. When the result of getDepartmentDetails holds no
     * DepartmentDefinition table, the fields are skipped but the role lookup still runs.
     */
    private HashMap setDepartmentInfoInForm(Long departmentID,HttpServletRequest request,DepartmentDefForm userForm) throws Exception
    {
        HashMap deptHM = new HashMap();
        logger.entering("DepartmentDefAction", "setDepartmentInfoInForm", new Object[]{departmentID,request});
        if(departmentID!=null){
            DataObject depDO = CMDBUtil.getInstance().getDepartmentDetails(departmentID, request);
            if(depDO.containsTable("DepartmentDefinition")){
                deptHM.put("deptID", departmentID.toString());
                userForm.setDeptId(departmentID.toString());
                String name = (String)depDO.getFirstValue("DepartmentDefinition", "DEPTNAME");
                deptHM.put("NAME", name);
                Object deptHeadID = depDO.getFirstValue("DepartmentDefinition", "DEPTHEADID");
                String deptHeadName=null;
                if(deptHeadID!=null){
                    deptHM.put("DEPTHEADID", deptHeadID.toString());
                    // The head's name is read from the AaaUser table of the same object. Without a
                    // head, both map entries are empty strings and the form's head fields are left
                    // as they were.
                    deptHeadName=(String)depDO.getFirstValue("AaaUser", "FIRST_NAME");
                    deptHM.put("DEPTHEADNAME",deptHeadName);
                    userForm.setDepartmentHeadID(deptHeadID.toString());
                    userForm.setDepartmentHead(deptHeadName);
                }else{
                    deptHM.put("DEPTHEADID","");
                    deptHM.put("DEPTHEADNAME","");
                }
                userForm.setDepartmentName(name);
                if(depDO.getFirstValue("DepartmentDefinition", "DEPTDESC")!=null)
                { String description = (String)depDO.getFirstValue("DepartmentDefinition", "DEPTDESC");
                    deptHM.put("DESCRIPTION", description);
                    userForm.setDescription(description);
                }else
                {
                    userForm.setDescription("");
                    deptHM.put("DESCRIPTION", "");
                }
                // With a site, the form gets its id, a previous-site copy and the site name.
                // Without one, the map records "-1", the same no-site value the add and update
                // branches accept, and the form's location is left as it was.
                if(depDO.getFirstValue("DepartmentDefinition", "SITEID")!=null)
                {
                    deptHM.put("SITE", ((Long)depDO.getFirstValue("DepartmentDefinition", "SITEID")).toString());
                    Long siteId = (Long)depDO.getFirstValue("DepartmentDefinition", "SITEID");
                    userForm.setLocation(siteId.toString());
                    userForm.setPreviousSiteId(siteId.toString());
                    String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
                    userForm.setSiteName(siteName);
                }else
                {
                    deptHM.put("SITE","-1");
                }
                // Only a true ISDELETED value marks the request attribute and the form.
                Boolean isDeleted = (Boolean)depDO.getFirstValue("DepartmentDefinition", "ISDELETED");
                deptHM.put("isDeleted",isDeleted.toString());
                if(isDeleted){
                    request.setAttribute("isDeleted","true");
                    userForm.setIsDeleted("true");
                }
                request.setAttribute("departmentName",depDO.getFirstValue("DepartmentDefinition","DEPTNAME"));
            }
            // Outside asset builds the role associations are paged through invokeListAPICall, 100
            // per page, sorted by org_role.name and filtered on department.id. start_index moves
            // by the row_count each response reports. A first page of 100 with has_more_rows true
            // moves it to 100, and a second of 40 with has_more_rows false ends the loop with 140
            // entries. Any page whose status is not SUCCESS throws to the caller.
            if(!ServiceDeskUtil.getInstance().isAssetBuild()){

                Long start_index=0L;
                Boolean hasMoreRows=false;
                JSONObject search_criteria = new JSONObject();
                search_criteria.put("field","department.id");
                search_criteria.put("condition","is");
                search_criteria.put("value",departmentID);

                JSONObject list_info = new JSONObject();
                list_info.put("row_count", 100);
                list_info.put("start_index",start_index );
                list_info.put("search_criteria", search_criteria);
                list_info.put("sort_field","org_role.name");
                JSONArray associationArray=null;
                // page through the role associations of the department
                do{
                APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("department_role_association", list_info, null,null,true,false);
                    if(apiRequest.result.er.getFinalStatus()!=MessageType.SUCCESS){
                    throw new Exception("Error in fetching role association details");
                    }
                    // The first page's array becomes the accumulator, and later pages are appended
                    // to it element by element.
                    if(associationArray==null)
                    {
                    associationArray= apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONArray(apiRequest.entity.getPluralName());
                    }
                    else
                    {
                     JSONArray respArray=apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONArray(apiRequest.entity.getPluralName());
                    for(int i=0;i<respArray.length();i++)
                    {
                    associationArray.put(respArray.get(i));
                    }
                    }
                    start_index=start_index+apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getLong("row_count");
                    list_info.put("start_index",start_index );
                    hasMoreRows=apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getBoolean("has_more_rows");
                }while(hasMoreRows);
                // No associations leaves the form with "[]" and the request with an empty array,
                // so both readers still get a JSON array.
                if(associationArray.length()>0){
                    userForm.setRoleDetails(associationArray.toString());
                    request.setAttribute("roleDetails", associationArray);
                }else{	
                    userForm.setRoleDetails("[]");
                    request.setAttribute("roleDetails", new JSONArray());
                    }
            }
            logger.exiting("DepartmentDefAction", "setDepartmentInfoInForm");
        }else
        {
            deptHM.put("ERROR","SiteID is not present.");
        }
        return deptHM;
    }
    
    /**
     * Adds Name and Site columns in front and a Description column at the end of every parallel
     * vector of ciInfoProp, so index i means the same column in all of them. Each vector gets two
     * inserts at 0 and one append. The second insert at 0 pushes the first to index 1, so names
     * [A, B] become [Name, Site, A, B, Description]. Changing one vector without the others would
     * shift columns out of line.
     */
    private void updateAdditionalAttributes(HttpServletRequest request, Vector ciInfoProp,Long siteID) throws Exception{
        SDResourceBundle bnd = new SDResourceBundle(request);
        Vector nameVec = (Vector)ciInfoProp.get(0);
        nameVec.add(0,bnd.getString("sdp.requests.common.site"));
        nameVec.add(0,bnd.getString("sdp.common.name"));
        nameVec.add(nameVec.size(),bnd.getString("sdp.requests.common.desc"));
        Vector typeVec = (Vector)ciInfoProp.get(1);
        typeVec.add(0,"String");
        typeVec.add(0,"String");
        typeVec.add(typeVec.size(),"String");
        Vector fieldTypeVec = (Vector)ciInfoProp.get(2);
        fieldTypeVec.add(0,"pick-list");
        fieldTypeVec.add(0,"single-line");
        fieldTypeVec.add(fieldTypeVec.size(),"multi-line");
        Vector srcMapIdVec = (Vector)ciInfoProp.get(3);
        srcMapIdVec.add(0,"location");
        srcMapIdVec.add(0,"ciName");
        srcMapIdVec.add(srcMapIdVec.size(),"ciDescription");
        Vector operatorVec = (Vector)ciInfoProp.get(4);
        operatorVec.add(0,"");
        operatorVec.add(0,"");
        operatorVec.add(operatorVec.size(),"");
        // Defaults: Site is siteID, or "-1" when there is none. Name and Description take the
        // ciName and ciDescription request attributes, or "" when they are unset.
        Vector defValueVec = (Vector)ciInfoProp.get(5);
        if(siteID==null){
            defValueVec.add(0,"-1");
        }else{
        defValueVec.add(0,siteID.toString());
        }
        defValueVec.add(0,request.getAttribute("ciName")==null?"":request.getAttribute("ciName"));
        defValueVec.add(defValueVec.size(),request.getAttribute("ciDescription")==null?"":request.getAttribute("ciDescription"));
        Vector titleVec = (Vector)ciInfoProp.get(12);
        titleVec.add(0,"");
        titleVec.add(0,"");
        titleVec.add(titleVec.size(),"");
        
        // The Site pick list is keyed by the same localized label placed in nameVec. It offers
        // only the user's sites under restricted access, otherwise all sites, ordered by
        // getSortedHash.
        Long loggedUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        Map userSites = null;
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
            userSites = AssetUtil.getInstance().getUserSites(loggedUserID);
        }else{
            userSites = AssetUtil.getInstance().getAllSites();
        }
        Map pickListValues = (Map)ciInfoProp.get(6);
        pickListValues.put(bnd.getString("sdp.requests.common.site"),ServiceDeskUtil.getInstance().getSortedHash(userSites));
    }
    /**
     * Does nothing for an empty list. For each helpdesk from getHelpdeskDetails it switches the
     * thread's helpdesk and skips user validation. It then writes one system log entry listing the
     * names and links a notification to it. Finally it restores the previous helpdesk and sets
     * skip validation back to false. The finally block restores the context even when a step
     * throws, but the exception still ends the loop for the remaining helpdesks.
     */
    private void notifyPortalAdmins(ArrayList notifyDepts) throws Exception{
        if(notifyDepts.size()>0) {
            Long oldHelpDeskID=MDHThreadLocal.getHelpdesk();
            Map helpdeskDetails= MDHSettings.getInstance().getHelpdeskDetails();

            for(Object helpdeskid : helpdeskDetails.keySet()){
                try{
                    MDHThreadLocal.setHelpdeskId((Long) helpdeskid);
                    MDHThreadLocal.setUserSkipValidation(true);

                    // The message body lists one department name per line. The second log text
                    // embeds the list itself, such as "[Sales, HR]".
                    StringBuffer message = new StringBuffer("The below listed departments have been deleted and will not be listed under instances.");
                    for (int i = 0; i < notifyDepts.size(); i++) {
                        message.append("\n" + notifyDepts.get(i));
                    }
                    message.append("\nThese department(s) are being used in this instance. Move the pending configurations to another department.\nBulk Movement can be performed from Department list view");

                    Long errorLogId = ErrorLogUtil.getInstance().populateSystemLogRetID("Admin", "Department", message.toString(), "Unable to delete " + notifyDepts + " since its being used inside the instances", 2,  3, ServiceDeskUtil.getInstance().getUserId());
                    ADUtil.getInstance().updateUserOpNotify(errorLogId,null,"dept-association", ServiceDeskUtil.getInstance().getUserId().intValue());
                }finally
                {
                    MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
                    MDHThreadLocal.setUserSkipValidation(false);
                }
            }
        }
    }
    }
