package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.UserTransaction;

/**
 * Texts, data objects and transactions for the actions.
 */
public class ResourcesUtil {
    private static ResourcesUtil resourcesUtil = new ResourcesUtil();

    public static ResourcesUtil getInstance() {
        return resourcesUtil;
    }

    public SDResourceBundle getResourceBundle(HttpServletRequest request) {
        return new SDResourceBundle(request);
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    public DataObject constructDataObject() {
        return new DataObject();
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccess.add(dataObject);
    }

    /** Deletes the rows that the criteria selects from the table of its column. */
    public void delete(Criteria criteria) throws DataAccessException {
        DataAccess.delete(criteria);
    }

    public UserTransaction getUserTransaction() {
        return DataAccess.getUserTransaction();
    }

    /** Database work that runs in one transaction. */
    public interface TransactionWork {
        void run() throws Exception;
    }

    /** Runs the work in a transaction; rolls it back and rethrows when the work fails. */
    public void inTransaction(String operation, TransactionWork work) throws Exception {
        UserTransaction transaction = getUserTransaction();
        transaction.begin();
        try {
            work.run();
            transaction.commit();
        } catch (Exception e) {
            ServiceDeskUtil.rollback(operation);
            throw e;
        }
    }
}
