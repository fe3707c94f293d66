/*
 * Takes and releases a per-store entry in the indexoperation_lock_table through RedisLock,
 * retrying with a fixed sleep between attempts. When DB locking is enabled by configuration, each
 * lock attempt sets ziasearch-process-changes to false and unlocking sets it back to true.
 */
package com.adventnet.zoho.agent;

import com.adventnet.zoho.search.util.AppResourcesProperties;
import com.adventnet.zoho.search.util.RedisLock;
import com.adventnet.zoho.search.util.SearchGridUtil;

public class OPLockUtil {

    /**
     * With the defaults, 20 attempts 100 ms apart, lockAccount gives up and returns false after
     * about 2 seconds.
     */
    private static long accountLockupTime = Long.parseLong(SearchGridUtil.getConfValue("account-lockup-sleep-time", "100"));
    private static long accountLockupRetryCount = Long.parseLong(SearchGridUtil.getConfValue("account-lockup-retry-count", "20"));
    private static boolean isDBLockEnabled = Boolean.parseBoolean(AppResourcesProperties.getProperty("DB_LOCK_ENABLED", "false"));

    public static boolean lockAccount(String storeName) throws Exception {
        long retryCounter = 0;
        while (retryCounter < accountLockupRetryCount) {
            // The value joins the current time, -1 and the local IP, so each attempt writes a
            // fresh timestamp.
            String value = System.currentTimeMillis() + "_" + -1 + "_" + SearchGridUtil.localIP;
            if (isDBLockEnabled) {
                SearchGridUtil.updateSGConfValue("ziasearch-process-changes", "false");
            }
            boolean isLock = RedisLock.insertLock("indexoperation_lock_table", storeName, value);
            if (isLock) {
                return true;
            }
            Thread.sleep(accountLockupTime);
            retryCounter++;
        }
        return false;
    }

    public static void unLockAccount(String storeName) throws Exception {
        if (isDBLockEnabled) {
            SearchGridUtil.updateSGConfValue("ziasearch-process-changes", "true");
        }
        RedisLock.removeLock("indexoperation_lock_table", new String[]{storeName});
    }
}
