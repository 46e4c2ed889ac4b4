package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * Keeps the account details of the current request's thread (MSP edition), e.g. "1" to the account id.
 */
public class MSPThreadLocal {
    private static final ThreadLocal<HashMap> ACCOUNT_DETAILS = new ThreadLocal<>();

    public static void set(HashMap accountDetails) {
        ACCOUNT_DETAILS.set(accountDetails);
    }
}
