package com.adventnet.servicedesk;

import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.persistence.DataAccess;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.struts.action.ActionServlet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * Runs requests as the container does: the security filter, then Struts' ActionServlet configured
 * from src/main/webapp, on an in-memory database of the test class.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class ActionTestSupport {
    protected ActionServlet servlet;

    @BeforeAll
    void startServlet() throws Exception {
        System.setProperty("db.url", "jdbc:h2:mem:" + getClass().getSimpleName() + ";DB_CLOSE_DELAY=-1");
        DataAccess.get("HelpDesk", null);
        MockServletConfig config = new MockServletConfig(new MockServletContext("src/main/webapp", new FileSystemResourceLoader()), "action");
        config.addInitParameter("config", "/WEB-INF/struts-config.xml");
        servlet = new ActionServlet();
        servlet.init(config);
    }

    /** A request to path by the user, who holds the roles; params are name, value pairs. */
    protected MockHttpServletRequest request(String method, String path, String user, String[] roles, String... params) {
        MockHttpServletRequest request = new MockHttpServletRequest(servlet.getServletContext(), method, path);
        request.setServletPath(path);
        request.setRemoteUser(user);
        for (String role : roles) {
            request.addUserRole(role);
        }
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        return request;
    }

    protected MockHttpServletResponse run(MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        new SecurityFilter().doFilter(request, response, (req, res) -> servlet.service(req, res));
        return response;
    }

    /**
     * Runs the request; its forward (or redirect) and response body become its attributes
     * "forward" and "body".
     */
    protected MockHttpServletRequest perform(String method, String path, String user, String[] roles, String... params) throws Exception {
        MockHttpServletRequest request = request(method, path, user, roles, params);
        MockHttpServletResponse response = run(request);
        request.setAttribute("forward", response.getForwardedUrl() != null ? response.getForwardedUrl() : response.getRedirectedUrl());
        request.setAttribute("body", response.getContentAsString().trim());
        return request;
    }

    /** Runs SQL statements on the test database, with the values bound to its ? in order. */
    protected void sql(String statements, Object... values) throws Exception {
        try (Connection connection = DriverManager.getConnection(System.getProperty("db.url") + ";NON_KEYWORDS=VALUE", "sa", "");
             PreparedStatement statement = prepare(connection, statements, values)) {
            statement.execute();
        }
    }

    /** The first column of the first row of the query, with the values bound to its ? in order, or null. */
    protected Object value(String query, Object... values) throws Exception {
        try (Connection connection = DriverManager.getConnection(System.getProperty("db.url") + ";NON_KEYWORDS=VALUE", "sa", "");
             PreparedStatement statement = prepare(connection, query, values); ResultSet rs = statement.executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... values) throws Exception {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }
}
