/*
 * Deletes the CI relationships ticked in the list view when the action parameter is Delete, then
 * forwards to displayMsg whatever the action was.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.servicedesk.cmdb.form.CIRelationshipListViewForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class CIRelationshipListViewAction extends Action {
   private Logger logger = Logger.getLogger(CIRelationshipListViewAction.class.getName());
   public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
                  throws Exception {
          logger.log(java.util.logging.Level.FINE, "Form passed is : {0}", form);
       CIRelationshipListViewForm sForm = (CIRelationshipListViewForm) form;
      String actionStr =  request.getParameter("action");
      logger.log(java.util.logging.Level.INFO, " actionStr is : {0}", actionStr);
      if ((actionStr != null) && (actionStr.equals("Delete"))) {
          handleDelete(sForm);
      }
      String forward="displayMsg";
      return (mapping.findForward(forward));
        }
      
   /**
    * Each checked value is parsed as a relationship id and passed to CMDBUtil.delRelAndAtt one at
    * a time. A null checkbox array deletes nothing, and a non-numeric value throws and stops the
    * loop after the earlier ids were already deleted.
    */
   private void handleDelete(CIRelationshipListViewForm form) throws Exception {
          String[] relIds = form.getCheckbox();
          for (int i = 0; relIds != null && i < relIds.length; i++) {
              CMDBUtil.delRelAndAtt(new Long(relIds[i]));
          }
   }
   }
