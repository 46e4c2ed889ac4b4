package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;

import java.util.Map;

/**
 * Account checks of the MSP edition (reached only behind ServiceDeskUtil.isMSPLicense()).
 */
public class MSPFactory {
    private static AccountUtil accountUtil = new AccountUtil();
    private static MSPCMDBUtil mspCMDBUtil = new MSPCMDBUtil();

    public static AccountUtil getAccountUtil() {
        return accountUtil;
    }

    public static MSPCMDBUtil getMSPCMDBUtil() {
        return mspCMDBUtil;
    }

    /**
     * The accounts of the current user are those of their sites (SiteDefinition.ACCOUNTID).
     */
    public static class AccountUtil {
        public boolean isUserAuthorizedForAccount(String accountId) throws DataAccessException {
            Map userSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
            Criteria criteria = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), userSites.keySet().toArray(), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("SiteDefinition", "ACCOUNTID"), accountId, 0));
            return DataAccessUtil.getInstance().get("SiteDefinition", criteria).containsTable("SiteDefinition");
        }
    }

    /**
     * The account of a CI is the one its workstation is mapped to (RESOURCEACCOUNTMAPPING).
     */
    public static class MSPCMDBUtil {
        public Long getAccountForCI(Long ciId) throws DataAccessException {
            Object resourceId = DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "CIID"), ciId, 0), "RESOURCEID");
            return (Long) DBUtilities.getInstance().getResultObject("RESOURCEACCOUNTMAPPING", new Criteria(Column.getColumn("RESOURCEACCOUNTMAPPING", "RESOURCEID"), resourceId, 0), "ACCOUNTID");
        }
    }
}
