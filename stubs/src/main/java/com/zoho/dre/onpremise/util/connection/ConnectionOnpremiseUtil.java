// Stand-in for the connections service of the platform (not available here): a connection's link
// name is looked up in connections.properties (link name = id).
package com.zoho.dre.onpremise.util.connection;

import java.io.InputStream;
import java.util.Properties;

import org.json.JSONObject;

public class ConnectionOnpremiseUtil {
    /** {"connection":{"id":..,"connection_link_name":..}}; throws for an unknown link name. */
    public static JSONObject getConnectionInfo(String connectionLinkName) throws Exception {
        Properties connections = new Properties();
        try (InputStream in = ConnectionOnpremiseUtil.class.getResourceAsStream("/connections.properties")) {
            connections.load(in);
        }
        String id = connections.getProperty(connectionLinkName);
        if (id == null) {
            throw new Exception("No connection has the link name " + connectionLinkName);
        }
        return new JSONObject().put("connection", new JSONObject().put("id", Long.valueOf(id)).put("connection_link_name", connectionLinkName));
    }
}
