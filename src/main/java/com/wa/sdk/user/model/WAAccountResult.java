package com.wa.sdk.user.model;

import com.wa.sdk.common.model.WAResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a bound-account query: the accounts bound to the current user.
 */
public class WAAccountResult extends WAResult<Object> {

    private final List<WAAccount> accounts = new ArrayList<WAAccount>();

    /**
     * Adds one bound account. Null is ignored.
     */
    public void add(WAAccount account) {
        if (account != null) {
            accounts.add(account);
        }
    }

    /**
     * The bound accounts, in the order they were added. Never null, empty when none.
     */
    public List<WAAccount> getAccounts() {
        return accounts;
    }

    @Override
    public String toString() {
        return "WAAccountResult{" +
                "accounts=" + accounts +
                "} " + super.toString();
    }
}
