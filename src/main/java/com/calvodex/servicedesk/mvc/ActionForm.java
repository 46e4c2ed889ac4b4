package com.calvodex.servicedesk.mvc;

/**
 * Base of the service desk's own Struts form beans.
 */
public class ActionForm extends org.apache.struts.action.ActionForm {
}
