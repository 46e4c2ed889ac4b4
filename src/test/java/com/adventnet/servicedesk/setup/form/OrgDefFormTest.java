/*
 * Checks that Struts request population fills the organization form from parameters of the same
 * name. Then checks that setFormValuesNull clears only the item fields (name, description, item
 * id, add button, category), while the organization fields and the first-login flag keep their
 * values.
 */
package com.adventnet.servicedesk.setup.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.apache.struts.util.RequestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class OrgDefFormTest {
    @Test
    void requestFillsTheFormAndSetFormValuesNullClearsOnlyTheItemFields() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/OrgDef.do");
        String[] params = {"organizationName", "Acme", "city", "Pune", "region", "West", "isFirstLogin", "true", "name", "Floor 2",
            "description", "Second floor", "itemID", "7", "addButton", "Add", "category", "Location", "organizationLogoSubmit", "Save"};
        // Parameters are stored as name, value pairs, so the loop steps by two.
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        OrgDefForm form = new OrgDefForm();
        // populate copies each request parameter into the form property of the same name.
        RequestUtils.populate(form, request);
        assertEquals("true", form.getIsFirstLogin());
        assertEquals("Floor 2", form.getName());
        assertEquals("Save", form.getOrganizationLogoSubmit());

        form.setFormValuesNull();
        assertNull(form.getName());
        assertNull(form.getDescription());
        assertNull(form.getItemID());
        assertNull(form.getAddButton());
        assertNull(form.getCategory());
        assertEquals("Acme", form.getOrganizationName());
        assertEquals("Pune", form.getCity());
        assertEquals("West", form.getRegion());
        assertEquals("true", form.getIsFirstLogin());
    }
}
