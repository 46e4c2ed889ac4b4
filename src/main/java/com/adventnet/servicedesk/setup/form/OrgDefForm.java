/*
 * Holds the values bound from an organization setup form: the organization's name, description,
 * address parts, contact details, ID and an uploaded logo as a FormFile. It also carries generic
 * item fields (name, description, itemID, the div to show, category and add/update button values),
 * a few extra values (resourceType, isDeleted, region, asset) and setup-wizard navigation values.
 * Every property is a plain getter/setter pair with no checks, so a getter returns whatever was
 * last set, or null (false for imageSelect) if nothing was. setFormValuesNull is the only method
 * with more behaviour: it clears the item fields but none of the others.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

import org.apache.struts.upload.FormFile;

public class OrgDefForm extends ActionForm{
	
	/**
	 * Organization properties start as null, so code reading them before the form is populated
	 * gets null rather than an empty string.
	 */
	private String organizationName=null;
	private String organizationDesc=null;
	private String doorNumber=null;
	private String street=null;
	private String landmark=null;
	private String city=null;
	private String postalCode=null;
	private String state=null;
	private String country=null;
	private String organizationEmail=null;
	private String organizationPhone=null;
	private String organizationFax=null;
	private String organizationUrl=null;
	private String organizationID=null;
    /**
     * The olSubmit field is reached through setOrganizationLogoSubmit/getOrganizationLogoSubmit,
     * so the bean property name is organizationLogoSubmit, not olSubmit.
     */
    private String olSubmit=null;	
	/**
	 * Primitive flag, so it is false until set and can never be null.
	 */
	private boolean imageSelect = false;
	private FormFile organizationLogo=null;
	
	/**
	 * Item fields are all cleared together by setFormValuesNull.
	 */
	private String name= null;
	private String description = null;
	private String itemID = null;
	private String divToShow = null;
	private String updateButton=null;
	private String updateAndAddNew=null;
	private String addButton=null;
	private String addAndAddNew=null;
    private String category = null;
    /**
     * These four have no initializer but default to null as fields, and setFormValuesNull leaves
     * them unchanged.
     */
    private String resourceType;
    private String isDeleted;
    private String region;
	private String asset;
	
	//for setup wizard
	private String previousButton=null;
	/**
	 * Each wizard value is a String that stays null unless the matching request value is bound.
	 */
	private String nextButton=null;
	private String exitButton=null;
	private String setUpModule=null;
	private String showWizard=null;
	private String isFirstLogin=null;
	
	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}



	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}		
	public String getOrganizationName() {
		return organizationName;
	}
	public void setOrganizationDesc(String organizationDesc) {
		this.organizationDesc = organizationDesc;
	}		
	public String getOrganizationDesc() {
		return organizationDesc;
	}
	public void setDoorNumber(String doorNumber) {
		this.doorNumber = doorNumber;
	}		
	public String getDoorNumber() {
		return doorNumber;
	}

	public void setStreet(String street) {
		this.street = street;
	}		
	public String getStreet() {
		return street;
	}
 
	public void setLandmark(String landmark) {
		this.landmark = landmark;
	}		
	public String getLandmark() {
		return landmark;
	}

	public void setCity(String city) {
		this.city = city;
	}		
	public String getCity() {
		return city;
	}
	
	public void setPostalCode(String postalCode) {
		this.postalCode=postalCode;
	}		
	public String getPostalCode() {
		return postalCode;
	}

	public void setState(String state) {
		this.state=state;
	}		
	public String getState() {
		return state;
	}


	public void setCountry(String country) {
		this.country=country;
	}		
	public String getCountry() {
		return country;
	}

	public void setOrganizationEmail(String organizationEmail) {
		this.organizationEmail = organizationEmail;
	}		
	public String getOrganizationEmail() {
		return organizationEmail;
	}
	public void setOrganizationPhone(String organizationPhone) {
		this.organizationPhone = organizationPhone;
	}		
	public String getOrganizationPhone() {
		return organizationPhone;
	}

	public void setOrganizationFax(String organizationFax) {
		this.organizationFax = organizationFax;
	}		
	public String getOrganizationFax() {
		return organizationFax;
	}

	public void setOrganizationUrl(String organizationUrl) {
		this.organizationUrl = organizationUrl;
	}		
	public String getOrganizationUrl() {
		return organizationUrl;
	}	
	
	public void setOrganizationID(String organizationID) {
		this.organizationID = organizationID;
	}		
	public String getOrganizationID() {
		return organizationID;
	}	
			
	public void setOrganizationLogo(FormFile organizationLogo) {
		this.organizationLogo = organizationLogo;
	}	
	public FormFile getOrganizationLogo() {
		return organizationLogo;
	}
	/**
	 * Stores into olSubmit; the method name, not the field name, decides the property name used
	 * for binding.
	 */
	public void setOrganizationLogoSubmit(String olSubmit) {
		this.olSubmit = olSubmit;
	}	
	public String getOrganizationLogoSubmit() {
		return olSubmit;
	}	
	
	/**
	 * Takes a primitive, so callers cannot clear the flag to null, only set it to false.
	 */
	public void setImageSelect(boolean imageSelect){
		this.imageSelect = imageSelect;
	}
	/**
	 * Boolean getter uses the get prefix instead of is, which bean introspection also accepts for
	 * a boolean property.
	 */
	public boolean getImageSelect(){
		return this.imageSelect;
	}
	public String getName(){
		return name;
	}	
	public String getDescription(){
		return description;
	}	
	public String getItemID(){
		return itemID;
	}	
	public String getDivToShow(){
		return divToShow;
	}	
	public String getAddButton(){
		return addButton;
	}	
	public String getAddAndAddNew(){
		return addAndAddNew;
	}	
	public String getUpdateButton(){
		return updateButton;
	}	
	public String getUpdateAndAddNew(){
		return updateAndAddNew;
	}	
	public void setName(String nameArg){
		name = nameArg;
	}	
	public void setDescription(String descriptionArg){
		description = descriptionArg;
	}	
	public void setItemID(String itemID){
		this.itemID = itemID;
	}	
	public void setDivToShow(String divToShow){
		this.divToShow = divToShow;
	}	
	public void setAddButton(String addButton){
		this.addButton = addButton;
	}	
	public void setAddAndAddNew(String addAndAddNew){
		this.addAndAddNew = addAndAddNew;
	}	
	public void setUpdateButton(String updateButton){
		this.updateButton = updateButton;
	}	
	public void setUpdateAndAddNew(String updateAndAddNew){
		this.updateAndAddNew = updateAndAddNew;
	}	
	public void setCategory(String category){
		this.category = category;
	}
	public String getCategory(){
		return category;
	}
        public void setResourceType(String resourceType){
	    this.resourceType = resourceType;
        }
        public String getResourceType(){
	    return resourceType;
        }
		
		public void setAsset(String asset){
		    this.asset = asset;
        }
        
		public String getAsset(){
			return asset;
		}
	/**
	 * Resets exactly nine fields: name, description, itemID, divToShow, the four button values and
	 * category. Organization details, the logo, imageSelect, resourceType, isDeleted, region,
	 * asset and all wizard fields keep their values, so a caller needing a full reset must clear
	 * those separately.
	 */
	public void setFormValuesNull()
	{ 
		name=null;
		description = null;
		itemID = null;
		divToShow = null;
		updateButton=null;
		updateAndAddNew=null;
		addButton=null;
		addAndAddNew=null;
		category = null;
			
	}
	public String getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(String isDeleted) {
		this.isDeleted = isDeleted;
	}
	
	
	
	public String getPreviousButton() {
		return previousButton;
	}

	public void setPreviousButton(String previousButton) {
		this.previousButton = previousButton;
	}

	public String getNextButton() {
		return nextButton;
	}

	public void setNextButton(String nextButton) {
		this.nextButton = nextButton;
	}

	public String getExitButton() {
		return exitButton;
	}

	public void setExitButton(String exitButton) {
		this.exitButton = exitButton;
	}

	public String getSetUpModule() {
		return setUpModule;
	}

	public void setSetUpModule(String setUpModule) {
		this.setUpModule = setUpModule;
	}

	public String getShowWizard() {
		return showWizard;
	}

	public void setShowWizard(String showWizard) {
		this.showWizard = showWizard;
	}

	public String getIsFirstLogin() {
		return isFirstLogin;
	}

	public void setIsFirstLogin(String isFirstLogin) {
		this.isFirstLogin = isFirstLogin;
	}	

}
