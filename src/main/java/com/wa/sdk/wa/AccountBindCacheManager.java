/*
 * Fetches the current user's bound accounts and stores them in the login session, or stores a list
 * the caller supplies. loadBoundAccounts sends an asynchronous query through WAUserProxy. Its
 * callback writes the result into WASdkLogin's session and re-issues the query on failure. Both
 * saveBoundAccounts overloads write to the same session and reset it on null or empty input.
 */
package com.wa.sdk.wa;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.user.WAUserProxy;
import com.wa.sdk.user.model.WAAccount;
import com.wa.sdk.user.model.WAAccountResult;
import com.wa.sdk.wa.core.WASdkOnlineParameter;
import com.wa.sdk.wa.user.WASdkLogin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class AccountBindCacheManager {

    /**
     * Counts retries after failures. It is never reset, so the limit applies across every
     * loadBoundAccounts call made on the same instance.
     */
    private int retryCount = 0;

    public void loadBoundAccounts() {
        // A value of 0 for the online bind-account switch skips the query, and the session's
        // stored list is left unchanged.
        if (WASdkOnlineParameter.getInstance().getClientParameter().getEnableBindAccount() == 0) {
            return;
        }
        WAUserProxy.queryBoundAccount(new WACallback() {
            public void onQuerySuccess(int code, String message, WAAccountResult result) {
                LogUtil.d(LogTags.TAG, "WAAccountBindCacheManager-queryBoundAccount-onSuccess");
                List<WAAccount> boundAccounts = result.getAccounts();
                WASdkLogin.getInstance().getLoginSession().saveBoundAccount(boundAccounts);
            }

            public void onQueryFailure(int code, String message, WAAccountResult result, Throwable e) {
                // Once the count exceeds three, the failure is dropped and nothing is saved to the
                // session.
                if (retryCount > 3) {
                    return;
                }
                loadBoundAccounts();
                retryCount++;
            }

            @Override
            public void onCancel() {
            }

            // The untyped callbacks cast the result to WAAccountResult and hand it to the typed
            // handlers above.
            @Override
            public void onError(int code, String message, Object result, Throwable e) {
                onQueryFailure(code, message, (WAAccountResult) result, e);
            }

            @Override
            public void onSuccess(int code, String message, Object result) {
                onQuerySuccess(code, message, (WAAccountResult) result);
            }
        });
    }

    public void saveBoundAccounts(Map accountMap) {
        // Null or empty input clears the session's bound accounts instead of saving an empty list.
        if (accountMap == null || accountMap.isEmpty()) {
            WASdkLogin.getInstance().getLoginSession().resetBoundAccount();
            return;
        }
        List<WAAccount> boundAccounts = new ArrayList<>();
        // Only the map's values are kept, in the map's iteration order, and the keys are
        // discarded.
        for (WAAccount account : (Collection<WAAccount>) accountMap.values()) {
            boundAccounts.add(account);
        }
        WASdkLogin.getInstance().getLoginSession().saveBoundAccount(boundAccounts);
    }


    public void saveBoundAccounts(List boundAccounts) {
        if (boundAccounts == null || boundAccounts.isEmpty()) {
            WASdkLogin.getInstance().getLoginSession().resetBoundAccount();
            return;
        }
        WASdkLogin.getInstance().getLoginSession().saveBoundAccount(boundAccounts);
    }
}
