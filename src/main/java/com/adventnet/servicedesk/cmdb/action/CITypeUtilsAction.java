/*
 * Serves the CI-type administration screens through one Struts action that branches on the "from"
 * request parameter. Most branches change CI types, their attributes, relationship attributes or
 * type hierarchy through CMDBUtil and DBUtilities. They then write a small XML, JSON or plain-text
 * reply straight to the response and return null, so no page is forwarded. The icon upload branch
 * instead forwards to the logo page, and any unmatched "from" value or escaping exception forwards
 * to the list view. The bulk-add branch hands the whole request to handleBulkCIAdd, which creates
 * one CI per submitted row and relates each new CI to the CI given in the "ciId" parameter.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.form.AddRelationshipForWSForm;
import com.adventnet.servicedesk.cmdb.form.CITypeUtilsForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.QueueDefForm;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.ServiceDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.devlib.schmidt.imageinfo.ImageInfo;
import org.json.JSONObject;

/**
 * Struts action that keeps no per-request state in fields, so one instance can serve every
 * request; all working data lives in locals, the request and the form.
 */
public final class CITypeUtilsAction extends Action
{
	private Logger logger =Logger.getLogger(CITypeUtilsAction.class.getName());
	
	/**
     * Method for Edit ,delete.
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return ActionForward
     * @throws Exception
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	// The forwarded admin pages read this attribute to mark the Admin tab; it is set before
    	// branching, so it is present whichever page is finally shown.
    	request.setAttribute("tabName","Admin");
    	SDResourceBundle bnd = new SDResourceBundle(request);
		String from = request.getParameter("from");
		logger.log(Level.INFO,"===from=={0}",from);
		// The popup that opens the icon dialog and the dialog's submit both end up in the addImage
		// branch; the saveCITypeLogo form value decides which of the two is handled there.
		if( from != null && "openImagePopup".equals(from))
		{
			from = "addImage";
		}
		// An exception not caught inside a branch lands in the outer catch and then in the
		// displayListView forward, even when that branch has already started writing its reply.
		try
		{
    		String mode = request.getParameter("mode");
    		logger.log(Level.INFO,"===mode=={0}",mode);
    		if ("addAttribute".equals(from))
    		{
    			// handleRelationShip reads its own parameters from the request and returns the new
    			// relationship id, or null, which is reported as Failed in the XML below.
    			Long relationShipID = CMDBUtil.handleRelationShip(request);
    			response.setContentType("text/xml");
    			response.setCharacterEncoding("UTF-8");
    			response.setHeader("Content-disposition", "attachment; filename=AddAttribute.xml");
    			PrintWriter pout = response.getWriter();
    			pout.print("<result>");
    			if(relationShipID!=null)
    			{
    				pout.print("<STATUS>Success</STATUS>");
    				pout.print("<RELATIONSHIPID>"+relationShipID + "</RELATIONSHIPID>");
    			}
    			else
    			{
    				pout.print("<STATUS>Failed</STATUS>");
    			}
    			pout.print("</result>");
	            pout.close();
	            return null;
    		}
    		else if ("delRelAndAtt".equals(from)) 
    		{
    			response.setContentType("text/xml");
    			response.setCharacterEncoding("UTF-8");
    			response.setHeader("Content-disposition", "attachment; filename=DeleteRelAndAtt.xml");
    			PrintWriter pout = response.getWriter();
    			pout.print("<result>");
    			String mess="";
    			// relID is parsed before the inner try, so a missing or non-numeric value skips
    			// the XML reply body and falls through to the list-view forward.
    			Long relID = new Long(request.getParameter("relID"));
				try 
				{
					// The STATUS element carries whatever text delRelAndAtt returns; only an
					// exception replaces it with "Failed".
					mess = CMDBUtil.delRelAndAtt(relID);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					mess = "Failed";
				}
				pout.print("<STATUS>" + mess + "</STATUS>");
				pout.print("<ID>" + relID + "</ID>");
				pout.print("</result>");
				pout.close();
				return null;
    		}
    		else if ("delRelAtt".equals(from)) 
    		{
    			response.setContentType("text/xml");
    			response.setCharacterEncoding("UTF-8");
    			response.setHeader("Content-disposition", "attachment; filename=DeleteRelAttribute.xml");
    			PrintWriter pout = response.getWriter();
    			pout.print("<result>");
    			String mess="";
    			Long relID = new Long(request.getParameter("relID"));
				try 
				{
					// getParameterValues returns null when no attID is sent; the loop then throws,
					// the inner catch reports Failed, and no deletion happens.
					String attIds[]=request.getParameterValues("attID");
					for(int i=0;i<attIds.length;i++)
					{
					CMDBUtil.deleteAttributes(relID,new Long(attIds[i]),false);
					// mess becomes "Success" only after at least one deletion; it stays empty when
					// the attID list is empty, and a failure midway keeps the earlier deletions
					// but reports Failed.
					mess = "Success";
					}
					// Re-reads the relationship's attribute details after the deletions; element 0
					// holds the remaining attributes and element 7's first entry names the table
					// holding the relationship's attribute values.
					Vector attrDetails = CMDBUtil.getInstance().getRelAttributeDetails(relID);
					if(!attrDetails.isEmpty() && ((Vector)attrDetails.get(0)).isEmpty())
					{
						String table = (String)((Vector)attrDetails.get(7)).get(0);
						logger.log(Level.INFO,"All attributes got removed.so removing the entries in table too. table name is :"+table);
						// Once no attributes remain, every row keyed by this relationship id is
						// removed from that table, so no value rows are left without attribute
						// definitions.
						Criteria cr = new Criteria(Column.getColumn(table, "PRIMARYKEYID" ),relID,0 );
						ResourcesUtil.getInstance().delete(cr);
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					mess = "Failed";
				}
				pout.print("<STATUS>" + mess + "</STATUS>");
				pout.print("<RELATIONSHIPID>" + relID + "</RELATIONSHIPID>");
				pout.print("</result>");
				pout.close();
				return null;
    		}
    		else if ("updateParentType".equals(from)) 
    		{
    			response.setContentType("text/xml");
    			response.setCharacterEncoding("UTF-8");
    			response.setHeader("Content-disposition", "attachment; filename=UpdateParentType.xml");
    			PrintWriter pout = response.getWriter();
    			pout.print("<result>");
    			// mess is only set by the catch, so the STATUS element is empty when the update
    			// goes through and "Failed" when it throws.
    			String mess="";
    			String ciTypeID = request.getParameter("ciTypeID");
    			String parentID = request.getParameter("parentID");
    			logger.log(Level.INFO,"=ciTypeID="+ciTypeID+"=parentID="+parentID);
    			// The parent type's MAPTO is read up front; the child receives it at the end of
    			// the try, whichever hierarchy branch runs.
    			Long mapTo = (Long)DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), new Long(parentID), 0), "MAPTO");
				try 
				{
					// dbParentID tells whether the child already has a hierarchy row: an existing
					// row is updated or deleted, and a missing one is inserted.
					Long dbParentID = (Long) DBUtilities.getInstance().getResultObject("CITypeHierarchy", new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), new Long(ciTypeID), 0), "PARENTTYPEID");
					// A parentID of "-1" or an absent parentID means the type is detached from any
					// parent.
					if(dbParentID != null && parentID != null && !"-1".equals(parentID))
					{
						Criteria c = new Criteria(Column.getColumn("CITypeHierarchy","TYPEID"), ciTypeID, 0);
						DBUtilities.getInstance().updateColumnStatus("CITypeHierarchy", "PARENTTYPEID", new Long(parentID), c);
					}
					else if(dbParentID != null && (parentID == null || "-1".equals(parentID)))
					{
						// Detaching deletes the hierarchy row and clears MAPTO; the final step
						// then writes mapTo, which was looked up for the "-1" type id.
						Criteria c = new Criteria(Column.getColumn("CITypeHierarchy","TYPEID"), ciTypeID, 0);
						DBUtilities.getInstance().deleteRecord(c);
						Criteria ciTypeCr = new Criteria(Column.getColumn("CIType","TYPEID"), ciTypeID, 0);
						DBUtilities.getInstance().updateColumnStatus("CIType", "MAPTO", null, ciTypeCr);
					}
					else{
						// No hierarchy row exists yet, so one is inserted with the chosen parent
						// after MAPTO is cleared.
						Criteria c = new Criteria(Column.getColumn("CIType","TYPEID"), ciTypeID, 0);
						DBUtilities.getInstance().updateColumnStatus("CIType", "MAPTO", null, c);
						Row ciTypeHieRow = new Row("CITypeHierarchy");
						ciTypeHieRow.set("TYPEID", ciTypeID);
						ciTypeHieRow.set("PARENTTYPEID", new Long(parentID));
						DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
						dobj.addRow(ciTypeHieRow);
						ResourcesUtil.getInstance().add(dobj);
					}
					// This write runs after every branch, so the cleared MAPTO values above are
					// replaced by the parent's MAPTO.
					Criteria c = new Criteria(Column.getColumn("CIType","TYPEID"), ciTypeID, 0);
					DBUtilities.getInstance().updateColumnStatus("CIType", "MAPTO", mapTo, c);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					mess = "Failed";
				}
				pout.print("<STATUS>" + mess + "</STATUS>");
				pout.print("</result>");
				pout.close();
				return null;
    		}
    		else if ("delCIType".equals(from)) 
    		{
    			response.setContentType("text/xml");
    			response.setCharacterEncoding("UTF-8");
    			response.setHeader("Content-disposition", "attachment; filename=DeleteCIType.xml");
    			PrintWriter pout = response.getWriter();
    			pout.print("<result>");
    			String mess="";
    			// Parsed outside the inner try, so a bad ciTypeID ends in the list-view forward
    			// rather than a Failed reply.
    			Long ciTypeID = new Long(request.getParameter("ciTypeID"));
    			logger.log(Level.INFO," delete ciTypeID={0}",ciTypeID);
				try 
				{
					CMDBUtil.getInstance().deleteCIType(ciTypeID);
					mess = "Success";
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					mess = "Failed";
				}
				pout.print("<STATUS>" + mess + "</STATUS>");
				pout.print("</result>");
				pout.close();
				return null;
    		}
    		else if ("addCIType".equals(from)) 
    		{
    			response.setContentType("text/xml");
    			response.setCharacterEncoding("UTF-8");
    			response.setHeader("Content-disposition", "attachment; filename=AddCIType.xml");
    			PrintWriter pout = response.getWriter();
    			pout.print("<result>");
    			String mess="";
    			// addCITypeData reads the rest of the type definition from the request itself,
    			// keyed to this ciTypeID.
    			Long ciTypeID = new Long(request.getParameter("ciTypeID"));
    			logger.log(Level.INFO," add ciTypeID={0}",ciTypeID);
				try 
				{
					CMDBUtil.getInstance().addCITypeData(request,ciTypeID);
					mess = "Success";
				}
				catch (Exception e) 
				{
					// Rolls back through AssetUtil before Failed is reported, so an addition that
					// fails midway does not leave half-written rows committed.
					AssetUtil.rollback();
					e.printStackTrace();
					mess = "Failed";
				}
				pout.print("<STATUS>" + mess + "</STATUS>");
				pout.print("</result>");
				pout.close();
				return null;
    		}
    		else if ("updateIndex".equals(from)) 
    		{
    			response.setContentType("text/xml");
    			response.setCharacterEncoding("UTF-8");
    			response.setHeader("Content-disposition", "attachment; filename=UpdateIndex.xml");
    			PrintWriter pout = response.getWriter();
    			pout.print("<result>");
    			String mess="";
    			// The set parameter lists entries "attributeId:column" separated by commas, where
    			// column 1 is the left column and 2 the right one.
    			String set = request.getParameter("set");
				try 
				{
					String[] citypeAttSet = set.split(",");
					// Left and right counters number each column separately, so left attributes
					// get odd indexes and right ones even, interleaving the two columns in one
					// ordering.
					int left=1;
					int right=1;
					int index=1;
					for(int i=0; i<citypeAttSet.length; i++) 
					{
						logger.log(Level.INFO,"the citypeAttSet="+citypeAttSet[i]);
						// An entry without a colon throws at indexSet[1]; the catch reports
						// Failed, and indexes already written for earlier entries stay.
						String[] indexSet = citypeAttSet[i].split(":");
						// For set "11:1,12:2,13:1", attribute 11 gets index 1 (left 1 -> 2*1-1),
						// 12 gets 2 (right 1 -> 2*1) and 13 gets 3 (left 2 -> 2*2-1).
						if(indexSet[1].equals("1"))
						{
							index = (left * 2) - 1;
							logger.log(Level.INFO,"the indexL="+index);
							CMDBUtil.updateCITypeAttIndex(new Long(indexSet[0]), new Integer(index));
							left++;
						}
						else if(indexSet[1].equals("2"))
						{
							// Entries whose column is neither "1" nor "2" are skipped without
							// moving either counter.
							index = right * 2;
							logger.log(Level.INFO,"the indexR="+index);
							CMDBUtil.updateCITypeAttIndex(new Long(indexSet[0]), new Integer(index));
							right++;
						}
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					mess = "Failed";
				}
				pout.print("<STATUS>" + mess + "</STATUS>");
				pout.print("</result>");
				pout.close();
				return null;
    		}    		
    		else if ("deleteCITypeAtt".equals(from)) 
    		{
    			response.setContentType("text/xml");
    			response.setCharacterEncoding("UTF-8");
    			response.setHeader("Content-disposition","attachment; filename=DeleteCITypeAttribute.xml");
    			PrintWriter pout = response.getWriter();
    			pout.print("<result>");
    			String mess="";
    			String attID= request.getParameter("attID");
    			String ciTypeID = request.getParameter("ciTypeID");
    			logger.log(Level.INFO,"the attID="+attID+"=ciTypeID="+ciTypeID);
				try 
				{
					// The client can send the literal text "null" for an unknown type; deletion is
					// then skipped and the reply carries an empty STATUS as on success.
					if(!"null".equalsIgnoreCase(ciTypeID))
					{
					CMDBUtil.deleteAttributes(new Long(ciTypeID),new Long(attID),true);
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					mess = "Failed";
				}
				pout.print("<STATUS>" + mess + "</STATUS>");
				pout.print("</result>");
				pout.close();
				return null;
    		}/**editAttribute starts here **/
    		else if ("editAttribute".equalsIgnoreCase(from))
    		{
    			// The JSON built below reports the attribute's display name, description, data
    			// type name, source field, field type and, for plain pick-lists, the list of
    			// values.
    			response.setContentType("text/plain");
    			response.setCharacterEncoding("UTF-8");
    			PrintWriter pout = response.getWriter();
    			String attID= request.getParameter("attID");
    			logger.log(Level.INFO,"=attID="+attID);
    			JSONObject jsonObj = new JSONObject();
    			// The attribute's data object is fetched before the inner try, so a non-numeric
    			// attID or a fetch failure falls through to the outer catch and the list-view
    			// forward.
    			DataObject daob=CMDBUtil.getAttributeDO(new Long(attID));
    			try
    			{
    				Iterator it = daob.getRows("Attributes");
    				while (it.hasNext())
    				{
    					Row row=(Row)it.next();
    					jsonObj.put("attributeID",row.get("ATTRIBUTEID"));
    					String tempAttName = (String)row.get("ATTRIBUTE");
    					try
						{
							// Stored names may be resource-bundle keys; when the lookup throws,
							// the raw stored name is kept.
							tempAttName=bnd.getString(tempAttName);
						}
						catch (Exception e) {
						}
    					jsonObj.put("attribute",tempAttName);
    					jsonObj.put("attDescription", row.get("DESCRIPTION"));
    					String dataType =(String)DBUtilities.getInstance().getResultObject("Datatype",new Criteria(Column.getColumn("Datatype", "DATATYPEID"),row.get("DATATYPEID"),0),"DATATYPE");
    					jsonObj.put("dataType", dataType);
    					jsonObj.put("sourceFieldId", row.get("SOURCEFIELDID"));
    					// The source field's display name is resolved the same way, and only when
    					// the attribute is linked to a source field.
    					if(row.get("SOURCEFIELDID") != null){
    						String sfName = (String)DBUtilities.getInstance().getResultObject("SourceFields",new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"),row.get("SOURCEFIELDID"),0),"DISPLAYNAME");
    						try
    						{
    							sfName=bnd.getString(sfName);
    						}
    						catch (Exception e) {
    						}
    						jsonObj.put("sfName", sfName);
    					}
    					jsonObj.put("typeOfField", row.get("TYPEOFFIELD"));
    					// Pick-list values are sent only for pick-lists without a source field; a
    					// pick-list fed by a source field has no rows of its own in
    					// PicklistValues.
    					if("pick-list".equals(row.get("TYPEOFFIELD")) && row.get("SOURCEFIELDID") == null)
    					{
    						ArrayList ar=new ArrayList();
    						Iterator itr=daob.getRows("PicklistValues");
    						while(itr.hasNext())
    						{
    							Row pickRow=(Row)itr.next();
    							ar.add(pickRow.get("VALUE"));
    						}
    						jsonObj.put("picklistValues", ar);
    					}
    				}
    				// "success" is set after the loop, so an attID with no Attributes row still
    				// reports success with no attribute fields.
    				jsonObj.put("status", "success");
    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    				jsonObj.put("status", "failure");
    			}
    			jsonObj.write(pout);
    			pout.close();
    			return null;
    		}/** editAttribute ends here **/
    		else if ("addSysAtt".equals(from))
    		{
    		   // The reply is the bare word "Success" or "Fail" with no content type set;
    		   // addSysAtt takes its inputs from the request.
    		   PrintWriter pout = response.getWriter();
    		   String ciTypeId = request.getParameter("ciTypeId");
    		   logger.log(Level.INFO,"=ciTypeId="+ciTypeId);
    		   String mess="";
    		   try
    		   {
    			   CMDBUtil.addSysAtt(request);
    			   mess="Success";
    		   }
    		   catch (Exception e)
    		   {
    			   e.printStackTrace();
    			   mess="Fail";
    		   }
    		   pout.print(mess);
    		   pout.close();
    		   return null;
    		}
    		else if ("updateRelAttribute".equals(from))
    		{
    			// mess starts as "Success", so a request that skips the update below still reports
    			// Success whenever relationshipId is present.
    			String attID= request.getParameter("attributeId");
    			String relationShipID= request.getParameter("relationshipId");
    			String mess="Success";
				try
				{
					// The update runs only when both ids are present and attributeId is not the
					// literal text "null"; otherwise nothing is changed.
					if ((attID != null && !"null".equals(attID)) && relationShipID != null)
					{
						CMDBUtil.updateRelAttribute(request,new Long(attID),new Long(relationShipID));
					}
			    }
				catch (Exception e)
				{
					e.printStackTrace();
					mess = "Failed";
				}
   			   	response.setContentType("text/xml");
   			   	response.setCharacterEncoding("UTF-8");
   			   	response.setHeader("Content-disposition", "attachment; filename=UpdateRelAttribute.xml");
   			   	PrintWriter pout = response.getWriter();
   			   	pout.print("<result>");
   			   	// Failed when relationshipId is missing or the update above failed.
   			   	if(relationShipID!=null)
   			   	{
   			   		pout.print("<STATUS>"+mess+"</STATUS>");
   			   		// relationshipId is echoed as received rather than parsed into a Long, so it
   			   		// is XML-encoded before going into the reply.
   			   		pout.print("<RELATIONSHIPID>"+XSSEncoder.getInstance().encodeXML(relationShipID)+"</RELATIONSHIPID>");
   			   	}
   			   	else
   			   	{
   			   		pout.print("<STATUS>Failed</STATUS>");
   			   	}
   			   	pout.print("</result>");
				pout.close();
   			   	return null;
        	}
    		else if("addImage".equals(from))
    		{
    			logger.log(Level.INFO,"Changing the image");
        		CITypeUtilsForm ciUtilsForm = (CITypeUtilsForm)form;
        		String ciTypeLogoSubmit = ciUtilsForm.getSaveCITypeLogo();
        		// A null submit value means the dialog is only being opened; the else branch then
        		// just puts the type id on the form for the page.
        		if(ciTypeLogoSubmit != null)
				{
        			// The uploaded files arrive as a list in this request attribute; only the
        			// first item is used as the icon.
        			if(request.getAttribute("MULTIPART_FORM_REQUEST") != null){
        				@SuppressWarnings("unchecked")
        				ArrayList<UploadedFileItem> fileList=(ArrayList<UploadedFileItem>)request.getAttribute("MULTIPART_FORM_REQUEST");
        				UploadedFileItem ciTypeLogo=fileList.get(0);
        				// An upload already rejected during parsing carries an error code, which
        				// is turned into a user message and stored as both a failure message and
        				// the "failure" attribute.
        				if(ciTypeLogo.getException() != null)
						{
							String str	=	AttachmentUtil.getInstance().getErrorMessage(ciTypeLogo.getException().getErrorCode());
							ServiceDeskUtil.addFailureMessage(request, str, false);
        					request.setAttribute("failure",str);
						}
						else{
							// ImageInfo inspects the uploaded bytes, so the accepted format comes
							// from the file content and not from the uploaded file name.
							ImageInfo imgInfo = new ImageInfo();
	    					InputStream stream = null;
							try
	        			    {
	        					String ciTypeId = ciUtilsForm.getCiTypeId();
	        					String fileName="";
	        					DataObject ciTypesDO = CMDBUtil.getAllCITypes();
	        					Criteria ciTypeCr = new Criteria(Column.getColumn("CIType","TYPEID"), new Long(ciTypeId), 0);
	        					Row ciTypeRow = ciTypesDO.getRow("CIType", ciTypeCr);
	        					boolean isDefault = (Boolean) ciTypeRow.get("ISDEFAULT");
	        					logger.log(Level.FINE, " Inside Logo Submit .......... ");
	        					String imagePath		= "";    				
	        					fileName			=	SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"citypeimages"+File.separator;
	        					// A random UUID makes each stored icon name unique, so a new
	        					// upload never overwrites an icon that another type still uses.
	        					imagePath			=	"citype"+"_"+UUID.randomUUID().toString()+"_icon.png";
	        					logger.log(Level.FINE, "isDefault.................:"+isDefault);
	        					fileName			=	fileName + imagePath;
                                stream = ciTypeLogo.getDiskFileItem().getInputStream();
								
								imgInfo.setInput(stream);

								// check() fails for content ImageInfo cannot read as an image,
								// which leads to the invalid-format message in the outer else.
								boolean imgTest = imgInfo.check();							
								if(imgTest)
								{
									String format = imgInfo.getFormatName();
									String mime = imgInfo.getMimeType();
									int height = imgInfo.getHeight();
									int width = imgInfo.getWidth();
									logger.log(Level.INFO, "Format : {0} \n MimeType : {1}\t\n Width : {2} \n Height : {3}",new Object[]{format, mime, width, height});
									
									// Only PNG, JPEG and GIF pass; any other format is reported
									// and nothing on disk or in the table changes.
									if(!format.equalsIgnoreCase("png") && !format.equalsIgnoreCase("jpeg") && !format.equalsIgnoreCase("gif"))
									{
										logger.log(Level.FINE,"not an accepted image format");
										ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.invalidimageformat"),false);
									}
									else
									{
										if(imgTest)
										{
											stream.close();
											(new File(fileName)).delete();								
						        			try
						        			{
						        				// The ".png" placeholder extension is replaced by
						        				// the detected format, so a JPEG upload is stored as
						        				// citype_<uuid>_icon.jpeg on disk and in IMAGEPATH
						        				// alike.
						        				String fileNameWithoutExtension = FilenameUtils.removeExtension(fileName);
						        				fileName =fileNameWithoutExtension + "." + format.toLowerCase();
						       
						        				String imagePathWithoutExtension = FilenameUtils.removeExtension(imagePath);
						        				imagePath = imagePathWithoutExtension + "." + format.toLowerCase();
						        				// Copies the uploaded file to its final path; if the
						        				// copy or any step below throws, failure messages
						        				// are set and the logo page is shown before any
						        				// table column changes.
						        				FileUtils.copyFile(ciTypeLogo.getUploadedFile(), new File(fileName));
						        				
						        				// Records the file write (path, size, folder, user
						        				// and client address) in the file I/O log.
						        				SDPAPIUtil.logFileIO((SecurityUtil.getRequestPath(request)),fileName,(new File(fileName)).length(),(new File(fileName)).getParent(),ServiceDeskUtil.getInstance().getUserId(),"CI Type Icon upload",SDPAPIUtil.getClientIP(request),true);

				        				// The old file is deleted only when isUniqueImage says so
				        				// for that name, so an icon shared with other types stays
				        				// on disk.
				        				String oldImage = ciTypeRow.getString("IMAGEPATH");    	
				        				if (oldImage != null && CMDBUtil.getInstance().isUniqueImage(oldImage) )
				        				{
				        					String oldFilePath = SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"citypeimages"+File.separator;    
				        					// The stored name has directory-traversal characters
				        					// stripped before it is joined to the icon folder, so
				        					// a stored value cannot reach files outside that
				        					// folder.
				        					oldFilePath = oldFilePath + com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(oldImage);
				        					File oldImageFile = new File(oldFilePath);
												if(oldImageFile.exists())
												{
													if (oldImageFile.delete()) 
													{ 
														logger.log(Level.FINE, "Deleted Old Image: " +oldFilePath); 
												    }
													else 
													{ 
														logger.log(Level.FINE, "Issue occured while deleting old image: " +oldFilePath);
												    }
												}
				        				}

				        				String oldIconDefault = ciTypeRow.getString("ICON");
		                                // The old ICON file is removed only when it differs from
		                                // the old IMAGEPATH, because an equal name was already
		                                // handled above.
		                                if (oldImage != null && oldIconDefault != null && !oldImage.equals(oldIconDefault) && CMDBUtil.getInstance().isUniqueImage(oldIconDefault) )
		                                    {
		                                        String oldFilePathDefault = SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"citypeimages"+File.separator;    
		                                        oldFilePathDefault = oldFilePathDefault + com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(oldIconDefault);
		                                        File oldIconFileDefault = new File(oldFilePathDefault);
		                                            if(oldIconFileDefault.exists())
		                                            {
		                                                if (oldIconFileDefault.delete()) 
		                                                { 
		                                                    logger.log(Level.FINE, "Deleted Old Image: " +oldIconFileDefault); 
		                                                }
		                                                else 
		                                                { 
		                                                    logger.log(Level.FINE, "Issue occured while deleting old image: " +oldIconFileDefault);
		                                                }
		                                            }
		                                    }			        				
						        	}
						        	catch(Exception e)
						        	{
						        		e.printStackTrace();
						        		ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.minattach.message"), false);
					        			request.setAttribute("failure",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.file.notmoved"));
					        			return mapping.findForward("goToCITypeAddLogoPage");
						        	} 
				        			// Both IMAGEPATH and ICON of the type point at the new file,
				        			// and the name is handed to the page as updatedImageName.
				        			Long ciTypeIdL = new Long(ciTypeId);
				        			Criteria ciTypeIdCr = new Criteria( Column.getColumn("CIType", "TYPEID"), ciTypeIdL, 0);
				        			DBUtilities.getInstance().updateColumnStatus("CIType", "IMAGEPATH", imagePath, ciTypeIdCr); 
				        			DBUtilities.getInstance().updateColumnStatus("CIType", "ICON", imagePath, ciTypeIdCr);
				        			request.setAttribute("updatedImageName",imagePath);
				        			//getting all the children of the ciType and applying the image path to the children CITypes
				        			Vector childVec = CMDBUtil.getChildCITypeIds(ciTypeIdL,null); 
				        			// Child types are matched by the id list from
				        			// getChildCITypeIds; only those still without an IMAGEPATH of
				        			// their own inherit the new icon.
				        			Criteria childTypeCr = new Criteria( Column.getColumn("CIType", "TYPEID"), childVec.toArray(), 8);
				        			childTypeCr = childTypeCr.and( new Criteria( Column.getColumn("CIType", "IMAGEPATH" ), null, 0 ) );
				        			// ICON is written before IMAGEPATH because the criteria
				        			// require IMAGEPATH to be null; the opposite order would leave
				        			// no rows to match for the ICON update.
				        			DBUtilities.getInstance().updateColumnStatus("CIType", "ICON", imagePath, childTypeCr);
				        			DBUtilities.getInstance().updateColumnStatus("CIType", "IMAGEPATH", imagePath, childTypeCr);
				        			
										}
										else
										{
										    logger.log(Level.FINE, "size of image is not accepted.");
										    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.invalidimageformat"),false);
										}
									}
								}
	        				else
	        				{
	        					logger.log(Level.FINE, "Invalid image file format");	
	        					ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.invalidimageformat"), false);
	        				}							
	        			}
	        			catch (Exception e) 
	        			{
	        				e.printStackTrace();
	        				logger.log(Level.INFO, "Exception while LOG LOGO settings ", e);
	    					ServiceDeskUtil.addFailureMessage(request, "Exception while LOG LOGO settings ", true);
	        			}
						finally
	        			{
	        				try
	        				{
	        					if (stream !=null)
	        					stream.close();
	        				}
	        				catch (Exception e){
	        					e.printStackTrace();
	        					logger.log(Level.INFO, "Exception while LOG LOGO settings ", e);
	        					ServiceDeskUtil.addFailureMessage(request, "Exception while LOG LOGO settings stream.close ", true);	        				
	        				}
	        			}
						// Reached after every outcome of the upload, including the rejected-format
						// paths; only the copy failure returns earlier.
						logger.log(Level.INFO,"the file size="+ciTypeLogo.getFileSize());
        				logger.log(Level.INFO,"the file name="+ciTypeLogo.getFileName());
	        			}
        			}
				}
				else
				{
					// Carries the type id from the opening request into the form, so the later
					// submit knows which type the icon belongs to.
					String ciTypeId = request.getParameter("ciTypeId");
					ciUtilsForm.setCiTypeId(ciTypeId);
				}
				// Both opening and saving end on the logo page; failures show there through the
				// failure messages set above.
				return mapping.findForward("goToCITypeAddLogoPage");
    		}
	        else if("getProductNames".equals(from))
    		{
    			response.setContentType("text/plain");
    			response.setCharacterEncoding("UTF-8");
    			PrintWriter pout = response.getWriter();
    			String ciTypeId = request.getParameter("ciTypeId");
    			String rowId = request.getParameter("rowId");
    			// The map from getCITypeProductNames becomes the JSON body; a non-numeric ciTypeId
    			// throws here and ends in the list-view forward.
    			HashMap hm = CMDBUtil.getCITypeProductNames(new Long(ciTypeId));
    			JSONObject jsonObj = new JSONObject(hm);
    			// rowId is echoed so the caller can match the reply to the form row that asked for
    			// it.
    			jsonObj.put("rowId",rowId);
    			pout.print(jsonObj.toString());
    			pout.close();
    			return null;
    		}
	        else if("bulkAddCI".equals(from)){
	        	response.setContentType("text/xml");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition","attachment; filename=BulkAddCI.xml");
				PrintWriter pout = response.getWriter();
				pout.print("<result>");
				try{
					// A failing row stops the loop and is reported as failure. The rows added
					// before it stay.
					ArrayList ar = handleBulkCIAdd(request);
					// ciIds lists, in the order added, the ids of the created CIs as rendered by
					// ArrayList.toString.
					pout.print("<ciIds>"+ar.toString()+"</ciIds>");
					pout.print("<message>Success</message>");
				}catch(Exception e){
					pout.print("<message>failure</message>");
					e.printStackTrace();
				}
				pout.print("</result>");
	            pout.close();
	            return null;
	        }
        }
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// The default forward for "from" values that match no branch and for exceptions that
		// escape one.
		return mapping.findForward("displayListView");
    }
    
    /**
     * Creates one CI per form row, choosing the kind of record from the CI type's MAPTO or
     * OTHERMAPTO, relates each new CI to the CI in "ciId", and returns the new CI ids in creation
     * order.
     */
    private ArrayList handleBulkCIAdd(HttpServletRequest request) throws Exception
    {
    	Map map	=request.getParameterMap();
    	ArrayList ciIdArr = new ArrayList();
    	// The id of the "In Store" resource state is looked up once and given to every asset or
    	// workstation created below.
    	Long resState = (Long) DBUtilities.getInstance().getResultObject("ResourceState", new Criteria(Column.getColumn("ResourceState", "STATEDESC"), "In Store", 0), "RESOURCESTATEID");
    	try
    	{
    		ArrayList rowIds = new ArrayList();
    		Iterator it = map.keySet().iterator();
    		while(it.hasNext()){
    			String formElementName = (String)it.next();
    			// Any parameter whose name contains "CIType_" marks a row, and the text after the
    			// first underscore is its row id, so "CIType_3" yields row 3; rows are processed
    			// in the parameter map's key order.
    			if(formElementName.indexOf("CIType_") != -1){
    				String[] nameParts = formElementName.split("_");
    				rowIds.add(nameParts[1]);
    			}
    		}
    		// Each row is read through its own suffixed parameters, while "ciId", the CI every new
    		// CI is related to, is shared by all rows.
    		for(int i=0;i<rowIds.size();i++){
    			String rowId = (String)rowIds.get(i);
    			String ciTypeId = request.getParameter("CIType_"+rowId);
    			String ciId = request.getParameter("ciId");
    			String ciName = request.getParameter("Value_"+rowId);
    			String relationshipTypeId = request.getParameter("relationshipType_"+rowId);
    			String componentIDStr = request.getParameter("ProductType_"+rowId);
    			Long componentId = null;
    			
    			logger.log(Level.INFO, "==ciTypeId="+ciTypeId+"=ciName="+ciName+"=componentID="+componentIDStr);
    			DataObject daob = ResourcesUtil.getInstance().constructDataObject();
    			// OTHERMAPTO and MAPTO are both read from the type's CIType row: a non-null MAPTO
    			// wins, and OTHERMAPTO is consulted only when MAPTO is null.
    			Object otherMapTo = DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"),new Long(ciTypeId),0),"OTHERMAPTO");
    			boolean addedInCI = false;
    			// A non-null MAPTO means the type is backed by a product type, so the CI is
    			// created as an asset or workstation with a product.
    			Long componentTypeId = (Long)DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"),new Long(ciTypeId),0),"MAPTO");
    			if (componentTypeId != null)
    			{
    				try
    				{
    					// A numeric ProductType value names an existing product; any other text is
    					// taken as the name of a new product of this type.
    					componentId = new Long(componentIDStr);
    				}
    				catch(NumberFormatException numEx){
    					// The new product row is added at once, its generated COMPONENTID becomes
    					// the product of the CI, and the addition is recorded in the admin audit
    					// history as a product add.
    					DataObject productDaob = ResourcesUtil.getInstance().constructDataObject();
                        Row productRow = new Row("ComponentDefinition");
                        productRow.set("COMPONENTNAME",componentIDStr);
                        productRow.set("COMPONENTTYPEID",componentTypeId);
                        productDaob.addRow(productRow);
                        productDaob = ResourcesUtil.getInstance().add(productDaob);
                        componentId = (Long)productRow.get("COMPONENTID");
                        Map<String, Object> paraMap = new HashMap<String, Object>();
                        paraMap.put("module", "product");
                        paraMap.put("operation", "add");
                        paraMap.put("entityId", componentId);
                        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(productDaob, null, paraMap);
    				}
    				// Workstation or server types go through the workstation form, which also
    				// takes the product's MAPTO as model and a server flag.
    				if (CMDBUtil.getInstance().isWSORServerType(new Long(ciTypeId)))
    				{
    					addedInCI = true;
    					AddWorkstationForm form= new AddWorkstationForm();
    					form.setWsName(ciName);
    					form.setComponentID(componentId.toString());
    					form.setCiTypeId(ciTypeId);
    					form.setCiName(ciName);
    					if(CMDBUtil.getInstance().isServerForCIType(new Long(ciTypeId)))
    					{
    						form.setIsServer("true");
    					}		
    					// The product's MAPTO value is used as the workstation model.
    					String model = (String)DBUtilities.getInstance().getResultObject("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"),componentId,0),"MAPTO");
    					form.setWsModel(model);
    					form.setResourceState(resState.toString());
    					daob = CMDBUtil.getInstance().handleAddCI(form);
    				}
    				else
    				{
    					addedInCI = true;
    					AssetDefForm form = new AssetDefForm();
    					form.setAssetName(ciName);
    					form.setComponentID(componentId.toString());
    					form.setCiTypeId(ciTypeId);
    					form.setCiName(ciName);
    					form.setResourceState(resState.toString());
    					daob = CMDBUtil.getInstance().handleAddCI(form);
    				}
    			}
    			else if (otherMapTo != null)
    			{
    				// User, group and service types create a requester, queue or service record
    				// through the matching form; any other OTHERMAPTO value falls through to a
    				// plain CI.
    				logger.log(Level.INFO, "The otherMapTo==="+otherMapTo);
    				if ("User".equals(otherMapTo))
    				{
    					addedInCI = true;
    					RequesterDefForm form= new RequesterDefForm();
    					form.setFullName(ciName);
						form.setCiTypeId(ciTypeId);
						form.setCiName(ciName);
						daob = CMDBUtil.getInstance().handleAddCI(form);
    				}
    				else if("groups".equals(otherMapTo))
    				{
    					addedInCI = true;
    					QueueDefForm form= new QueueDefForm();
    					form.setQueueName(ciName);
    					form.setCiTypeId(ciTypeId);
    					form.setCiName(ciName);
    					daob = CMDBUtil.getInstance().handleAddCI(form);
    				}
    				else if("IT Service".equals(otherMapTo)){
    					addedInCI = true;
    					ServiceDefForm form = new ServiceDefForm();
    					form.setServiceName(ciName);
    					form.setCiTypeId(ciTypeId);
    					form.setCiName(ciName);
    					daob = CMDBUtil.getInstance().handleAddCI(form);
    				}
    			}
    			// Only plain CIs are persisted by this method, inside its own user transaction;
    			// the other branches use the data object handleAddCI returns as it is.
    			if(!addedInCI){
    				AddCIForm ciForm = new AddCIForm();
    				ciForm.setCiName(ciName);
    				ciForm.setCiTypeId(ciTypeId);
    				logger.log(Level.INFO, "the value=="+ciForm.getCiTypeId());
    				daob = CMDBUtil.getInstance().handleAddCI(ciForm,daob);
    				// On failure the transaction is rolled back and the exception rethrown, which
    				// stops the whole bulk add.
    				try{
    					ResourcesUtil.getInstance().getUserTransaction().begin();
    					daob = ResourcesUtil.getInstance().add(daob);
    					ResourcesUtil.getInstance().getUserTransaction().commit();
    				}catch(Exception e){
    					AssetUtil.rollback();
    					throw e;
    				}
    			}
    			// Only a data object holding a CI table is related and reported; its first CI row
    			// gives the new CI's id.
    			if (daob.containsTable("CI"))
    			{
    				Row ciRow = daob.getFirstRow("CI");
    				Long ciIdLong = (Long)ciRow.get("CIID");
    				AddRelationshipForWSForm form = new AddRelationshipForWSForm();
    				String[] ciIds = {ciIdLong.toString()};
    				form.setCheckbox(ciIds);
    				form.setCiId(ciId);
    				form.setRelationshipTypeId(relationshipTypeId);
    				CMDBUtil.getInstance().addRelationshipForCI(form);
    				// The id is recorded only after the relationship is added, so a failing
    				// relationship leaves the CI created but not listed.
    				ciIdArr.add(ciIdLong);
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		// Rethrown after printing so the caller reports failure for the whole request.
    		throw e;
    	}
    	return ciIdArr;
    }
}
