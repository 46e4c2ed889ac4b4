/*
 * Checks the Delete action of /CIRelationshipListView.do. Every relationship whose id arrives as a
 * checkbox value is removed, along with the Attributes, RelAttributes and RelAttributeValues rows
 * of its attributes, and the rest is left untouched.
 */
package com.adventnet.servicedesk.cmdb.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.ActionTestSupport;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class CIRelationshipListViewActionTest extends ActionTestSupport {
    @Test
    void deletesTheCheckedRelationshipsWithTheirAttributes() throws Exception {
        sql("INSERT INTO CI (CIID, CINAME, CITYPEID) VALUES (501, 'app', 1), (502, 'db', 1);"
            + "INSERT INTO CIRelationships (RELATIONSHIPID, CIID, RELATEDCIID, RELATIONSHIPTYPEID) VALUES (511, 501, 502, 1), (512, 502, 501, 2), (513, 501, 502, 3);"
            + "INSERT INTO Attributes (ATTRIBUTEID, ATTRIBUTE) VALUES (521, 'Port'), (523, 'Since');"
            + "INSERT INTO RelAttributes VALUES (511, 521), (513, 523); INSERT INTO RelAttributeValues VALUES (511, 521, '5432'), (513, 523, '2020')");
        // Relationships 511 and 512 are checked; 513 is not.
        MockHttpServletRequest request = request("POST", "/CIRelationshipListView.do", "administrator", new String[]{"SDAdmin"}, "action", "Delete", "checkbox", "511");
        request.addParameter("checkbox", "512");
        assertEquals("/jsp/Messages.jsp", run(request).getForwardedUrl());
        assertEquals("513", value("SELECT LISTAGG(RELATIONSHIPID) FROM CIRelationships"));
        // Attribute 521, which hung only off 511, is gone from all three tables, while 523 of the
        // kept relationship 513 remains in each.
        assertEquals("523 523 523", value("SELECT (SELECT LISTAGG(ATTRIBUTEID) FROM Attributes WHERE ATTRIBUTEID > 520) || ' ' || (SELECT LISTAGG(ATTRIBUTEID) FROM RelAttributes)"
            + " || ' ' || (SELECT LISTAGG(ATTRIBUTEID) FROM RelAttributeValues)"));
    }
}
