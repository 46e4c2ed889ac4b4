/*
 * Serves the CMDB administration screens for CI types: listing, loading one type into the form,
 * saving, deleting, and changing visibility. execute first checks that the CMDB module and CMDB
 * are enabled and fills request attributes that every page uses. These include the product types,
 * the CI type tree and the Base Element id, plus, under an MSP license, a list of site-mandatory
 * type ids. The mode parameter then selects a branch, and several branches write text or JSON
 * straight to the response and return null. Without a mode, a set save field calls
 * CMDBUtil.saveCIType and redirects to the addNew page for the saved id. Otherwise the
 * displayListView page is shown.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.CITypesForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public final class CITypesAction extends Action {
   private Logger logger = Logger.getLogger(CITypesAction.class.getName());
        // ---------------------------------------------------------
        // Public Methods
        // ---------------------------------------------------------
        /**
         * Process the specified HTTP request, and create the corresponding HTTP response (or forward to another web component that will create it). Return an
         * <code>ActionForward</code> instance describing where and how control should be forwarded, or <code>null</code> if the response has already been completed.
         *
         *
         * @param mapping       The ActionMapping used to select this instance
         * @param form          The ActionForm bean for this request (if any)
         * @param request       The HTTP request we are processing
         * @param response      The HTTP response we are creating
         */
        public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
       // The module check comes before everything else, so a disabled CMDB module gets AuthError
       // without any request attributes being set.
       if ( !ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") ) {
             return (mapping.findForward("AuthError"));  
                // AuthError
            }
            request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));

            CITypesForm ciTypeForm = (CITypesForm) form;
            String save = ciTypeForm.getSave();
            String from = request.getParameter("from");
   	              logger.log(java.util.logging.Level.INFO, "===from=={0}", from);
            if (ServiceDeskUtil.isMSPLicense()) {
                    // The value has the form "#--#a#--#b#--#c#--#", where a, b and c are the ids
                    // of the Department, User and Support Group CI types. Each id is looked up by
                    // the type's edited name, so the page can test membership by searching for
                    // "#--#id#--#".
                    request.setAttribute("siteMandatoryFields", "#--#" + CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Department"))+"#--#" + CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"))+"#--#" + CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Support Group"))+"#--#");
               }
            // When CMDB is not enabled for this request, the list view is shown with
            // technicianAllowed set to false, and no mode or save is processed.
            if (!CMDBUtil.getInstance().isCMDBEnabled(request)) {
                request.setAttribute("technicianAllowed", "false");
                return (mapping.findForward("displayListView"));
            }
            List hiddenCITypes = CMDBUtil.getInstance().getHiddenCITypesListView();
            // isCITypeHidden is only set when at least one hidden CI type exists, so the page can
            // offer the hidden-types view.
            if (hiddenCITypes != null && !hiddenCITypes.isEmpty()) {
            	request.setAttribute("isCITypeHidden", true);
            }
            try {
                String mode = request.getParameter("mode");
                // addNewCIType is treated the same as no mode, so such a request falls through to
                // the save handling or the list view.
                if ( (mode != null) && ("addNewCIType".equals(mode)) ) {
                    mode = null;
                }
		            logger.log(java.util.logging.Level.INFO, "===mode=={0}", mode);
                // These attributes are set before the mode dispatch so that every forwarded page
                // has the product types, the parent type tree and the Base Element id.
                this.setProductTypes(request);
                this.setParentCITypes(request);
                request.setAttribute("baseElementId", CMDBUtil.getInstance().getCITypeId("Base Element"));
                // text/plain is the default for the branches that write to the response directly;
                // the delete branch replaces it with JSON.
                response.setCharacterEncoding("UTF-8");
                response.setContentType("text/plain");
                if (mode != null)
                {
                    if (("addNew".equals(mode)) || ("edit".equals(mode))) {
                        // addNew and edit read the parameter ciTypeID, while the popup and delete
                        // branches read ciTypeId; a non-numeric value throws
                        // NumberFormatException, which is rethrown below.
                        Long ciTypeID = new Long(request.getParameter("ciTypeID"));
                        updateForm(ciTypeForm, ciTypeID, request);
                    }
                    if("deleteCITypePopup".equals(mode))
                    {
                    	Long ciTypeId = new Long(request.getParameter("ciTypeId"));
                        // When popup content is returned it is written as the whole response, and
                        // returning null tells Struts no forward follows. A null message falls
                        // through to the forward named deleteCITypePopup.
                        String message = CMDBUtil.getInstance().getDeleteCITypePopUpContent(ciTypeId,true);
                        if(message != null)
                        {
                        	PrintWriter out = response.getWriter();
                           	out.println(message);
                           	out.close();
                        	return null;
                        }
                    }
                    if("delete".equals(mode))
                    {
                    	Long ciTypeId = new Long(request.getParameter("ciTypeId"));
                        // A non-null result is sent as a downloadable DeleteCIType.json
                        // attachment. A null result switches mode to displayListView so the list
                        // is shown instead.
                        JSONObject resultObj = CMDBUtil.getInstance().deleteCIType(ciTypeId);
                        if (resultObj != null) {
                            response.setContentType("text/json");
                            response.setHeader("Content-disposition", "attachment; filename=" + "DeleteCIType.json");
                            PrintWriter out = response.getWriter();
                            out.println(resultObj);
                            out.close();
                            return null;
                        }
                        else{
                        	mode="displayListView";
                        }
                    }  
                    if("visibleCITypes".equals(mode))
                    {
                         String ciType = request.getParameter("ciTypeIds");
                         if(ciType!=null && !"".equals(ciType)){
                         // A comma-separated list such as "12,15" becomes the ids [12, 15], and
                         // any non-numeric entry throws NumberFormatException. A value made only
                         // of commas splits into an empty array, so the length check skips the
                         // update.
                         String[] ciTypeStr=ciType.split(",");
                         Long[] ciTypeIds=new Long[ciTypeStr.length];
                         for (int i=0;i<ciTypeStr.length;i++)
                         ciTypeIds[i]=Long.parseLong(ciTypeStr[i]);
                         
                         if(ciTypeIds.length > 0){
                       
                         JSONObject jsonObj = CMDBUtil.getInstance().visibleCITypes(ciTypeIds,true);
                         // Only a result that has a message is written directly. Otherwise control
                         // falls through to the forward named visibleCITypes.
                         if (jsonObj != null && jsonObj.has("message")) 
                             {
                               	PrintWriter out = response.getWriter();
                               	String message = jsonObj.getString("message");
                               	out.println(message);
                               	out.close();
                            	return null;
                             }
                         } 
                         }
                    }
                    if("hiddenCITypes".equals(mode))
                    {
                        // The hidden-types view reuses the list page, with show_hidden_citypes
                        // telling it what to display.
                        request.setAttribute("show_hidden_citypes", "true");
                        mode="displayListView";
                    }
                    // Any mode not handled above is used directly as the forward name, so every
                    // non-null mode returns here.
                    return (mapping.findForward(mode));
                }
                if (save != null) {
                    try {
                        // A non-null id means the type was saved. The redirect carries ciTypeID so
                        // the addNew page opens the saved type, and updateForm also refills the
                        // form from the database.
                        Long ciTypeId = CMDBUtil.getInstance().saveCIType(ciTypeForm, request);
                        if(ciTypeId!=null){
                            ActionForward af = mapping.findForward("addNew");
                            String path = af.getPath();
                            path = path + "?ciTypeID=" + ciTypeId;
                            af = new ActionForward(path);
                            updateForm(ciTypeForm, ciTypeId, request);
                            return af;
                        }else{
                            return (mapping.findForward("displayListView"));
                        }
                    } catch (DataAccessException dae) {
                        dae.printStackTrace();
                        // A DataAccessException is reported as a duplicate CI type name, and any
                        // operation_success attribute already on the request is removed so only
                        // the failure shows.
                        request.removeAttribute("operation_success");
                        request.setAttribute("operation_failed", "FAILURE :CI Type with the same name already exists. Please provide a different name. ");
                    } catch (Exception e) {
                        e.printStackTrace();
                        request.setAttribute("operation_failed", "FAILURE :The CI Type could not be saved. ");
                    }
                }
                if ( (mode != null) && (mode.equals("editBaseElement")) ) {
                    return (mapping.findForward("editBaseElement"));
                }
            } catch (NumberFormatException e) {
                // Bad numeric ids are rethrown rather than turned into the generic failure message
                // below; every other exception ends on the list view with operation_failed set.
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
                request.setAttribute("operation_failed", "FAILURE :The request could not be completed. ");
            }
            return (mapping.findForward("displayListView"));
        }

        /**
         * Loads one CI type row joined with its CITypeHierarchy row, matched on TYPEID and
         * restricted to visible types, and copies the name, description, parent type and mapping
         * into the form. A null id leaves the form and request unchanged.
         */
        private void updateForm(CITypesForm ciTypeForm, Long ciTypeID, HttpServletRequest request) throws Exception {
            if (ciTypeID != null) {
                SelectQuery sq = new SelectQueryImpl(new Table("CIType"));
                sq.addSelectColumn(new Column("CIType", "*"));
                sq.addSelectColumn(new Column("CITypeHierarchy", "*"));
                String[] col1 = {"TYPEID"};
                String[] col2 = {"TYPEID"};
                Join ciTypeJoin = new Join("CIType", "CITypeHierarchy", col1, col2, 1);
                sq.addJoin(ciTypeJoin);   
                Criteria cr = new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeID, 0); 
                cr = cr.and((new Criteria(Column.getColumn("CIType", "ISVISIBLE"), true, 0)));
                sq.setCriteria(cr);
                DataObject daob = DataAccessUtil.getInstance().get(sq);
                Row ciTypeRow = daob.getRow("CIType");
                ciTypeForm.setCiType((String) ciTypeRow.get("TYPENAME"));
                if(ciTypeRow.get("DESCRIPTION")!=null){
                    ciTypeForm.setDescription((String) ciTypeRow.get("DESCRIPTION")); 
                }
                
                // The hierarchy row is looked up separately, so the parent type is only set when
                // such a row is present in the result.
                Criteria citypeHierarchyCri = new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), ciTypeID, 0);
                if(daob.getRow("CITypeHierarchy", citypeHierarchyCri) != null){
                	Long parentTypeId = (Long)daob.getRow("CITypeHierarchy", citypeHierarchyCri).get("PARENTTYPEID");
                	ciTypeForm.setParentCIType(parentTypeId.toString());
                }
                // A numeric MAPTO value takes precedence; only when it is null is the free-text
                // OTHERMAPTO value used.
                if(ciTypeRow.get("MAPTO")!=null)
                {
                    ciTypeForm.setMapTo( (((Long) ciTypeRow.get("MAPTO")).toString()) );
                }else{
                    ciTypeForm.setMapTo((String) ciTypeRow.get("OTHERMAPTO") );
                }
                // ciTypeID is exposed to the page so it can tell an existing type from a new one.
                request.setAttribute("ciTypeID", ciTypeID);
            }
        }

        /**
         * Takes the IT asset product types from AssetUtil and adds the edited User and Support
         * Group CI types under the keys User and SupportGroup. The map is then handed to
         * getAsArrayList with the name ProductTypes.
         */
        private void setProductTypes(HttpServletRequest request) throws Exception {
            Map productTypes = AssetUtil.getInstance().getProductTypesForCMDB("IT", "Asset");
            productTypes.put("User", CMDBUtil.getInstance().getEditedCIType("User"));
            productTypes.put("SupportGroup", CMDBUtil.getInstance().getEditedCIType("Support Group"));
            ServiceDeskUtil.getInstance().getAsArrayList(productTypes, request, "ProductTypes");
        }

        private void setParentCITypes(HttpServletRequest request) throws Exception {
            // The full CI type tree is stored as CITypes for the parent-type selector.
            ArrayList ciTypes = CMDBUtil.getInstance().getAllCITypeAsTree();
            request.setAttribute("CITypes", ciTypes);
        }
    
}
