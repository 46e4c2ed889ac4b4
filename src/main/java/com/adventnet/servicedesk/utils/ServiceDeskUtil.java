package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * The current user, roles and permissions, request messages and error codes.
 */
public class ServiceDeskUtil {
    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
    private static ServiceDeskUtil serviceDeskUtil = new ServiceDeskUtil();
    private static SDAuthorizationUtil authorizationUtil = new SDAuthorizationUtil();
    private static Properties serverSettings = new Properties();
    /** The tab each user last opened, by user id. */
    public static Map userTabMap = Collections.synchronizedMap(new HashMap());

    static {
        try (InputStream in = ServiceDeskUtil.class.getResourceAsStream("/server.properties")) {
            serverSettings.load(in);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Exception while reading server.properties", e);
        }
    }

    /** Error names and their codes: the database's SQLStates, and the service desk's own codes. */
    private static final Object[][] ERROR_CODES = {{"ER_DUP_ENTRY", 23505}, {"ER_NO_REFERENCED_ROW", 23506}, {"ER_BAD_NULL_ERROR", 23502},
        {"ER_NO_DATA_EXISTS", 9001}, {"ER_WS_EXCLUDED", 9002}, {"ER_STATE_SCAN_DISABLED", 9003}};

    public static ServiceDeskUtil getInstance() {
        return serviceDeskUtil;
    }

    /**
     * Licence check for the MSP edition. No licence ships with this build, so it is never on.
     */
    public static boolean isMSPLicense() {
        return false;
    }

    public static SDAuthorizationUtil getSDAuthorizationUtil() {
        return authorizationUtil;
    }

    /**
     * Permissions are the request's roles; SDAdmin is permitted everything.
     */
    public static class SDAuthorizationUtil {
        public boolean isUserPermitted(HttpServletRequest request, String permission) {
            return request.isUserInRole("SDAdmin") || request.isUserInRole(permission);
        }
    }

    public static void addSuccessMessage(HttpServletRequest request, String message) {
        request.setAttribute("operation_success", message);
    }

    public static void addInfoMessage(HttpServletRequest request, String message) {
        request.setAttribute("operation_info", message);
    }

    /** With append, the message is added to a failure already set; otherwise it replaces it. */
    public static void addFailureMessage(HttpServletRequest request, String message, boolean append) {
        Object failure = request.getAttribute("operation_failed");
        request.setAttribute("operation_failed", append && failure != null ? failure + " " + message : message);
    }

    /** Rolls back the thread's transaction, if one is active. */
    public static void rollback(String message) {
        logger.log(Level.INFO, "Rolling back: {0}", message);
        try {
            UserTransaction transaction = ResourcesUtil.getInstance().getUserTransaction();
            if (transaction.getStatus() != Status.STATUS_NO_TRANSACTION) {
                transaction.rollback();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while rolling back the transaction.", e);
        }
    }

    /** A setting of server.properties; a system property of the same name overrides it. */
    public static String getServerSetting(String name) {
        return System.getProperty(name, serverSettings.getProperty(name));
    }

    public boolean isModuleEnabled(String moduleName) {
        return Boolean.parseBoolean(getServerSetting("module." + moduleName));
    }

    public boolean isUserContainsRole(String role) {
        HttpServletRequest request = SecurityUtil.getCurrentRequest();
        return request != null && request.isUserInRole(role);
    }

    /** A technician holds role Technician or SDAdmin. */
    public boolean isTechnician() {
        return isUserContainsRole("Technician") || isUserContainsRole("SDAdmin");
    }

    /** Every user but an SDAdmin or an organization admin sees only the records of their own sites. */
    public boolean isRestrictedAccess() {
        return !isUserContainsRole("SDAdmin") && !isUserContainsRole("SDOrgAdmin");
    }

    public Long getUserId() throws DataAccessException {
        return getLoggedInUserID(SecurityUtil.getCurrentRequest());
    }

    /** The AaaUser id of the request's login name, or null. */
    public Long getLoggedInUserID(HttpServletRequest request) throws DataAccessException {
        if (request == null || request.getRemoteUser() == null) {
            return null;
        }
        return (Long) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "LOGINNAME"), request.getRemoteUser(), 0), "USER_ID");
    }

    /** Site id to site name of the user's sites. */
    public Map getUserSites(Long userId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UserSites"));
        query.addJoin(new Join("UserSites", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, 1));
        query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        query.setCriteria(new Criteria(Column.getColumn("UserSites", "USERID"), userId, 0));
        return getSiteNames(DataAccessUtil.getInstance().get(query));
    }

    private Map getSiteNames(DataObject sites) {
        Map siteNames = new LinkedHashMap();
        Iterator rows = sites.getRows("SiteDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            siteNames.put(row.get("SITEID"), row.get("SITENAME"));
        }
        return siteNames;
    }

    /** The map's entries as a list, also set as the request attribute of the given name. */
    public ArrayList getAsArrayList(Map map, HttpServletRequest request, String attributeName) {
        ArrayList list = new ArrayList(map.entrySet());
        request.setAttribute(attributeName, list);
        return list;
    }

    /**
     * A restricted user may see a record of one of their sites, or one in no site when they hold
     * "Resources not in any site".
     */
    public boolean isSiteAllowed(Long userId, Long siteId) throws DataAccessException {
        return siteId == null ? isUserContainsRole("Resources not in any site") : getUserSites(userId).containsKey(siteId);
    }

    public int getAdventNetErrorCode(String errorName) {
        for (Object[] error : ERROR_CODES) {
            if (error[0].equals(errorName)) {
                return (Integer) error[1];
            }
        }
        return -9999;
    }

    public String getAdventNetErrorString(Integer errorCode) {
        for (Object[] error : ERROR_CODES) {
            if (error[1].equals(errorCode)) {
                return (String) error[0];
            }
        }
        return null;
    }

    /** Adds the message of the code's name, or else "Default_Message", as a failure. */
    public void handleException(int errorCode, HttpServletRequest request, Hashtable ht) {
        String errorName = getAdventNetErrorString(errorCode);
        Object message = errorName != null && ht.containsKey(errorName) ? ht.get(errorName) : ht.get("Default_Message");
        addFailureMessage(request, (String) message, false);
    }

    public boolean isRemoteServer() {
        return Boolean.parseBoolean(getServerSetting("remote.server"));
    }

    public boolean isAssetBuild() {
        return Boolean.parseBoolean(getServerSetting("asset.build"));
    }

    public Object getUserTabMapValue() throws DataAccessException {
        return userTabMap.get(getUserId());
    }

    /** Site id to name of every site. */
    public Map getAllSites() throws DataAccessException {
        return getSiteNames(DataAccessUtil.getInstance().get("SiteDefinition", null));
    }

    /** The sites the current user works in: their own under restricted access, else every site. */
    public Map getSites(Long accountId, String purpose) throws DataAccessException {
        return isRestrictedAccess() ? getUserSites(getUserId()) : getAllSites();
    }

    public String getSiteName(Long siteId) throws DataAccessException {
        return (String) DBUtilities.getInstance().getResultObject("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, 0), "SITENAME");
    }

    public String getDepartmentName(Long deptId) throws DataAccessException {
        return (String) DBUtilities.getInstance().getResultObject("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0), "DEPTNAME");
    }

    public String getDepartmentNameFromCache(Long deptId) throws DataAccessException {
        return getDepartmentName(deptId);
    }

    /** The map's entries ordered by value. */
    public Map getSortedHash(Map<Object, Object> map) {
        Map sorted = new LinkedHashMap();
        map.entrySet().stream().sorted(Comparator.comparing(entry -> String.valueOf(entry.getValue())))
            .forEach(entry -> sorted.put(entry.getKey(), entry.getValue()));
        return sorted;
    }

    /** Writes a system log entry of the current user. */
    public void populateSystemLog(String module, String subModule, String message, String details, int logLevel, int operationType) throws DataAccessException {
        ErrorLogUtil.getInstance().populateSystemLogRetID(module, subModule, message, details, logLevel, operationType, getUserId());
    }
}
