/*
 * Checks the operations of /CITypeUtils.do, each chosen by the from parameter and run by an
 * administrator. The tests cover the relationship attributes, the CI type attributes, moving and
 * deleting CI types, the type icon and the bulk addition of related CIs. Most replies are small
 * XML documents with a STATUS element, and call returns them as text; forwards come back as
 * "forward:" plus the path. Each test inserts rows in its own id range, so all of them share the
 * class's database without clashing.
 */
package com.adventnet.servicedesk.cmdb.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.ActionTestSupport;
import com.adventnet.servicedesk.cmdb.form.CITypeUtilsForm;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class CITypeUtilsActionTest extends ActionTestSupport {
    private static final String[] ADMIN = {"SDAdmin"};

    /** The reply to the parameters, or "forward:" and the forward's path. */
    private String call(String... params) throws Exception {
        MockHttpServletResponse response = run(request("POST", "/CITypeUtils.do", "administrator", ADMIN, params));
        // The prefix keeps a forwarded path from being confused with reply text.
        return response.getForwardedUrl() != null ? "forward:" + response.getForwardedUrl() : response.getContentAsString();
    }

    @Test
    void addsUpdatesAndRemovesRelationshipAttributes() throws Exception {
        // Relationship 611 runs from 602 to 601 and carries the attribute Since with value 2020.
        sql("INSERT INTO CI (CIID, CINAME, CITYPEID) VALUES (601, 'app', 1), (602, 'db', 1);"
            + "INSERT INTO CIRelationships (RELATIONSHIPID, CIID, RELATEDCIID) VALUES (611, 602, 601); INSERT INTO Attributes (ATTRIBUTEID, ATTRIBUTE) VALUES (612, 'Since');"
            + "INSERT INTO RelAttributes VALUES (611, 612); INSERT INTO RelAttributeValues VALUES (611, 612, '2020')");
        // No relationship yet runs from 601 to 602, so sending both CIs and a type creates one.
        // Its id is read back from the database because the test cannot know it in advance.
        String added = call("from", "addAttribute", "ciId", "601", "relatedCIId", "602", "relationshipTypeId", "1",
            "attribute", "Port", "dataType", "Numeric", "typeOfField", "single-line", "attributeValue", "443");
        String relId = value("SELECT RELATIONSHIPID FROM CIRelationships WHERE CIID = 601").toString();
        String success = "<result><STATUS>Success</STATUS><RELATIONSHIPID>" + relId + "</RELATIONSHIPID></result>";
        assertEquals(success, added);
        // Given a relationshipId, the attribute joins that relationship; no dataType is sent here.
        assertEquals(success, call("from", "addAttribute", "relationshipId", relId, "attribute", "Protocol", "typeOfField", "single-line", "attributeValue", "https"));
        // With neither a relationship nor CIs the add fails, and the reply has no RELATIONSHIPID.
        assertEquals("<result><STATUS>Failed</STATUS></result>", call("from", "addAttribute", "attribute", "Port"));
        String port = value("SELECT ATTRIBUTEID FROM Attributes WHERE ATTRIBUTE = 'Port'").toString();
        String protocol = value("SELECT ATTRIBUTEID FROM Attributes WHERE ATTRIBUTE = 'Protocol'").toString();
        assertEquals(success, call("from", "updateRelAttribute", "attributeId", port, "relationshipId", relId, "attributeValue", "8443"));
        // An empty attributeId fails, though the reply still echoes the relationship id.
        assertEquals(success.replace("Success", "Failed"), call("from", "updateRelAttribute", "attributeId", "", "relationshipId", relId, "attributeValue", "1"));
        // Port keeps the Numeric datatype it was sent with, while Protocol, sent without one, has
        // no Datatype row and shows as null. Ordering by name puts Port first.
        assertEquals("Numeric Port=8443, null Protocol=https", value("SELECT LISTAGG(COALESCE(d.DATATYPE, 'null') || ' ' || a.ATTRIBUTE || '=' || v.ATTRIBUTEVALUE, ', ') WITHIN GROUP (ORDER BY a.ATTRIBUTE)"
            + " FROM RelAttributeValues v JOIN Attributes a ON a.ATTRIBUTEID = v.ATTRIBUTEID LEFT JOIN Datatype d ON d.DATATYPEID = a.DATATYPEID WHERE v.PRIMARYKEYID = ?", relId));

        // Without attID the delete fails.
        assertEquals(success.replace("Success", "Failed"), call("from", "delRelAtt", "relID", relId));
        assertEquals(success, call("from", "delRelAtt", "relID", relId, "attID", port));
        assertEquals(success, call("from", "delRelAtt", "relID", relId, "attID", protocol));
        // Only 611's Since value remains, so these deletes touched just the new relationship.
        assertEquals("611:2020", value("SELECT LISTAGG(PRIMARYKEYID || ':' || ATTRIBUTEVALUE) FROM RelAttributeValues"));
        // The Attributes rows themselves are removed, not only their values.
        assertEquals(0L, value("SELECT COUNT(*) FROM Attributes WHERE ATTRIBUTEID IN (?, ?)", port, protocol));

        // delRelAndAtt replies with the relationship as ID and removes its CIRelationships,
        // RelAttributes and RelAttributeValues rows.
        assertEquals("<result><STATUS>Success</STATUS><ID>611</ID></result>", call("from", "delRelAndAtt", "relID", "611"));
        assertEquals(0L, value("SELECT (SELECT COUNT(*) FROM CIRelationships WHERE RELATIONSHIPID = 611) + (SELECT COUNT(*) FROM RelAttributes WHERE RELATIONSHIPID = 611)"
            + " + (SELECT COUNT(*) FROM RelAttributeValues WHERE PRIMARYKEYID = 611)"));
        // A non-numeric relID and an unknown from both forward to CITypes.jsp.
        assertEquals("forward:/jsp/CITypes.jsp", call("from", "delRelAndAtt", "relID", "none"));
        assertEquals("forward:/jsp/CITypes.jsp", call("from", "unknown"));
    }

    @Test
    void addsLinksShowsOrdersAndRemovesCITypeAttributes() throws Exception {
        // Attribute 621 is a pick-list with a source field; 622 is a plain single-line attribute
        // without one.
        sql("INSERT INTO Attributes (ATTRIBUTEID, ATTRIBUTE, DATATYPEID, SOURCEFIELDID, TYPEOFFIELD) VALUES (621, 'sdp.requests.common.site', 1, 1, 'pick-list'), (622, 'Owner', 1, NULL, 'single-line')");
        // The repeated picklistValues parameter gives the pick-list its two values.
        assertEquals("<result><STATUS>Success</STATUS></result>", call("from", "addCIType", "ciTypeID", "4", "attribute", "Colour", "dataType", "Text",
            "typeOfField", "pick-list", "picklistValues", "Black", "picklistValues", "White"));
        // Without an attribute name the add fails.
        assertEquals("<result><STATUS>Failed</STATUS></result>", call("from", "addCIType", "ciTypeID", "4", "dataType", "Text"));
        String colour = value("SELECT ATTRIBUTEID FROM Attributes WHERE ATTRIBUTE = 'Colour'").toString();
        // addSysAtt links the existing attributes to type 4 and replies with plain text, not XML.
        assertEquals("Success", call("from", "addSysAtt", "ciTypeId", "4", "attID", "621", "attID", "622"));
        // Linking 621 again to the same type fails.
        assertEquals("Fail", call("from", "addSysAtt", "ciTypeId", "4", "attID", "621"));
        String order = "SELECT LISTAGG(ATTRIBUTEID || ':' || ATTINDEX, ' ') WITHIN GROUP (ORDER BY ATTINDEX) FROM CITypeAttributes WHERE TYPEID = 4";
        // The new Colour attribute holds index 1, and the two linked ones follow as 2 and 3.
        assertEquals(colour + ":1 621:2 622:3", value(order));

        JSONObject edited = new JSONObject(call("from", "editAttribute", "attID", colour));
        // The JSON names the attribute, its data type and its field type, lists the pick-list
        // values as an array, and reports status success.
        assertEquals("Colour Text pick-list [\"Black\",\"White\"] success", edited.get("attribute") + " " + edited.get("dataType") + " " + edited.get("typeOfField")
            + " " + edited.get("picklistValues") + " " + edited.get("status"));
        JSONObject site = new JSONObject(call("from", "EditAttribute", "attID", "621"));
        // The capitalised EditAttribute is accepted too. For 621 the stored name shows as Site,
        // the source field name is Site, and no picklistValues key appears.
        assertEquals("Site Site false", site.get("attribute") + " " + site.get("sfName") + " " + site.has("picklistValues"));

        // The set value is a list of id:index pairs. 621 asks for index 1, which 622 also asks
        // for, and ends at 3, as the next assertion shows. STATUS is empty on this reply.
        assertEquals("<result><STATUS></STATUS></result>", call("from", "updateIndex", "set", "622:1," + colour + ":2,621:1"));
        assertEquals("622:1 " + colour + ":2 621:3", value(order));
        assertEquals("<result><STATUS></STATUS></result>", call("from", "deleteCITypeAtt", "attID", colour, "ciTypeID", "4"));
        // Removing Colour leaves the other indexes as they were, without renumbering.
        assertEquals("622:1 621:3", value(order));
        // Colour's Attributes row and its pick-list values are gone.
        assertEquals(0L, value("SELECT (SELECT COUNT(*) FROM Attributes WHERE ATTRIBUTEID = ?) + (SELECT COUNT(*) FROM PicklistValues)", colour));
    }

    @Test
    void movesAndDeletesCITypes() throws Exception {
        // Switch (631) is a child of type 1, and Core switch (632) is a child of 631.
        sql("INSERT INTO CIType (TYPEID, TYPENAME) VALUES (631, 'Switch'), (632, 'Core switch'); INSERT INTO CITypeHierarchy VALUES (631, 1), (632, 631)");
        assertEquals("<result><STATUS></STATUS></result>", call("from", "updateParentType", "ciTypeID", "631", "parentID", "3"));
        // After the move, 631's hierarchy row points at parent 3 and its MAPTO reads 2.
        assertEquals("3 2", value("SELECT h.PARENTTYPEID || ' ' || t.MAPTO FROM CIType t JOIN CITypeHierarchy h ON h.TYPEID = t.TYPEID WHERE t.TYPEID = 631"));
        // A parentID of -1 removes the hierarchy row and clears MAPTO.
        assertEquals("<result><STATUS></STATUS></result>", call("from", "updateParentType", "ciTypeID", "631", "parentID", "-1"));
        assertEquals(0L, value("SELECT COUNT(*) FROM CITypeHierarchy WHERE TYPEID = 631"));
        assertNull(value("SELECT MAPTO FROM CIType WHERE TYPEID = 631"));
        // 631, which still has 632 as a child in CITypeHierarchy, is not deleted; the childless
        // 632 is.
        assertEquals("<result><STATUS>Failed</STATUS></result>", call("from", "delCIType", "ciTypeID", "631"));
        assertEquals(1L, value("SELECT COUNT(*) FROM CIType WHERE TYPEID = 631"));
        assertEquals("<result><STATUS>Success</STATUS></result>", call("from", "delCIType", "ciTypeID", "632"));
        assertEquals(0L, value("SELECT COUNT(*) FROM CIType WHERE TYPEID = 632"));
        // Type 2, Workstation, is kept; its delete fails.
        assertEquals("<result><STATUS>Failed</STATUS></result>", call("from", "delCIType", "ciTypeID", "2"));
        assertEquals("Workstation", value("SELECT TYPENAME FROM CIType WHERE TYPEID = 2"));
    }

    /**
     * Builds a multipart body by hand with boundary XyZ. It holds the ciTypeId 641, the
     * saveCITypeLogo button and a file part named ciTypeLogo whose filename "icon" has no
     * extension. perform cannot take a body, so the request is run directly and its forward stored
     * as an attribute.
     */
    private MockHttpServletRequest uploadIcon(byte[] file) throws Exception {
        MockHttpServletRequest request = request("POST", "/CITypeUtils.do", "administrator", ADMIN, "from", "addImage");
        request.setContentType("multipart/form-data; boundary=XyZ");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"ciTypeId\"\r\n\r\n641\r\n--XyZ\r\nContent-Disposition: form-data; name=\"saveCITypeLogo\"\r\n\r\nSave\r\n"
            + "--XyZ\r\nContent-Disposition: form-data; name=\"ciTypeLogo\"; filename=\"icon\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(file);
        body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        request.setContent(body.toByteArray());
        request.setAttribute("forward", run(request).getForwardedUrl());
        return request;
    }

    @Test
    void storesTheIconOfATypeAndItsDescendantsWithoutOne(@TempDir Path home) throws Exception {
        // server.home is set to the temporary directory, so the upload writes under
        // custom/citypeimages there.
        System.setProperty("server.home", home.toString());
        Path images = Files.createDirectories(home.resolve("custom/citypeimages"));
        // old.png is type 641's current image file; the upload is expected to delete it.
        Files.write(images.resolve("old.png"), new byte[1]);
        // Type 642 has no image and 643 has its own, and both are children of 641.
        sql("INSERT INTO CIType (TYPEID, TYPENAME, IMAGEPATH) VALUES (641, 'Phone', 'old.png'), (642, 'Desk phone', NULL), (643, 'Smart phone', 'own.png');"
            + "INSERT INTO CITypeHierarchy VALUES (641, 1), (642, 641), (643, 641)");
        MockHttpServletRequest open = request("GET", "/CITypeUtils.do", "administrator", ADMIN, "from", "openImagePopup", "ciTypeId", "641");
        assertEquals("/jsp/CITypeLogo.jsp", run(open).getForwardedUrl());
        // openImagePopup forwards to the logo page and leaves the form bean, holding the type id,
        // under the request attribute CITypeUtilsForm.
        assertEquals("641", ((CITypeUtilsForm) open.getAttribute("CITypeUtilsForm")).getCiTypeId());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 2x2 PNG is used because the content is checked: the text upload at the end is
        // rejected.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        MockHttpServletRequest saved = uploadIcon(png.toByteArray());
        assertEquals("/jsp/CITypeLogo.jsp", saved.getAttribute("forward"));
        String image = (String) saved.getAttribute("updatedImageName");
        // The stored name is "citype_", 36 hex digits and dashes, "_icon" and ".png", the
        // extension coming from the content since the filename had none.
        assertTrue(image.matches("citype_[-0-9a-f]{36}_icon\\.png"), image);
        assertTrue(Files.exists(images.resolve(image)));
        assertFalse(Files.exists(images.resolve("old.png")));
        // Types 641 and 642 take the new name in both IMAGEPATH and ICON. 643 keeps own.png, and
        // its ICON stays null, shown as "-".
        assertEquals(image + " " + image + " own.png " + image + " " + image + " -", value("SELECT LISTAGG(IMAGEPATH, ' ') WITHIN GROUP (ORDER BY TYPEID) || ' '"
            + " || LISTAGG(COALESCE(ICON, '-'), ' ') WITHIN GROUP (ORDER BY TYPEID) FROM CIType WHERE TYPEID > 640"));
        assertEquals("Upload a PNG, JPEG or GIF image.", uploadIcon("plain text".getBytes(StandardCharsets.UTF_8)).getAttribute("operation_failed"));
    }

    @Test
    void bulkAddCreatesEachKindOfCIRelatedToTheCIAndListsProducts() throws Exception {
        sql("INSERT INTO CI (CIID, CINAME, CITYPEID) VALUES (651, 'hub', 1)");
        // Rows are numbered by the suffixes _1 to _7. Each row names a CI type, the new CI's name
        // in Value and a relationshipType, and the resource kinds also name a ProductType. The
        // first two products are given by id and the third by a new name.
        String reply = call("from", "bulkAddCI", "ciId", "651", "CIType_1", "2", "Value_1", "ws-bulk", "ProductType_1", "1", "relationshipType_1", "1",
            "CIType_2", "3", "Value_2", "srv-bulk", "ProductType_2", "2", "relationshipType_2", "1", "CIType_3", "4", "Value_3", "printer-bulk", "ProductType_3", "Laser X",
            "relationshipType_3", "2", "CIType_4", "6", "Value_4", "Jane", "relationshipType_4", "3", "CIType_5", "7", "Value_5", "Network team", "relationshipType_5", "3",
            "CIType_6", "8", "Value_6", "Mail", "relationshipType_6", "1", "CIType_7", "5", "Value_7", "Finance", "relationshipType_7", "2");
        // The reply lists the related CI ids in relationship order, matched here against the
        // database.
        assertEquals("<result><ciIds>[" + value("SELECT LISTAGG(RELATEDCIID, ', ') WITHIN GROUP (ORDER BY RELATIONSHIPID) FROM CIRelationships WHERE CIID = 651")
            + "]</ciIds><message>Success</message></result>", reply);
        // ws-bulk and srv-bulk get the generic products 1 and 2, with SystemInfo rows marking a
        // desktop and a rack server. printer-bulk gets the new product Laser X and no SystemInfo
        // row. All three are in resource state 2.
        assertEquals("ws-bulk Generic Desktop 2 FALSE Desktop, srv-bulk Generic Server 2 TRUE Rack Server, printer-bulk Laser X 2 - -", value("SELECT LISTAGG(r.RESOURCENAME || ' ' || p.COMPONENTNAME || ' '"
            + " || r.RESOURCESTATEID || ' ' || COALESCE(CAST(s.ISSERVER AS VARCHAR), '-') || ' ' || COALESCE(s.MODEL, '-'), ', ') WITHIN GROUP (ORDER BY r.RESOURCEID) FROM Resources r JOIN CI c ON c.CIID = r.CIID"
            + " JOIN ComponentDefinition p ON p.COMPONENTID = r.COMPONENTID LEFT JOIN SystemInfo s ON s.WORKSTATIONID = r.RESOURCEID WHERE c.CINAME LIKE '%-bulk'"));
        Long laser = (Long) value("SELECT COMPONENTID FROM ComponentDefinition WHERE COMPONENTNAME = 'Laser X' AND COMPONENTTYPEID = 3");
        // The new product is created as a component of type 3 and audited as a product add.
        assertEquals("product add", value("SELECT MODULE || ' ' || OPERATION FROM AdminAuditHistory WHERE ENTITYID = ?", laser));
        // Types 6, 7 and 8 yield a user, a queue and a service linked to new CIs named by their
        // values, while type 5 yields a plain CI.
        assertEquals("Jane Network team Mail Finance", value("SELECT (SELECT c.CINAME FROM AaaUser u JOIN CI c ON c.CIID = u.CIID) || ' ' || (SELECT c.CINAME FROM QueueDefinition q JOIN CI c ON c.CIID = q.CIID)"
            + " || ' ' || (SELECT c.CINAME FROM ServiceDefinition s JOIN CI c ON c.CIID = s.CIID) || ' ' || (SELECT CINAME FROM CI WHERE CITYPEID = 5)"));
        // getProductNames for type 4 maps product ids to names and echoes rowId; similar compares
        // the objects regardless of key order.
        assertTrue(new JSONObject("{\"3\":\"Generic Printer\",\"" + laser + "\":\"Laser X\",\"rowId\":\"r1\"}").similar(new JSONObject(call("from", "getProductNames", "ciTypeId", "4", "rowId", "r1"))));
    }
}
