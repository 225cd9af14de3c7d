package com.wa.sdk.user.model;

import com.wa.sdk.common.model.WAResult;

/**
 * Result of an account deletion request: the date it was applied for and the date the account
 * will be deleted on.
 */
public class WADeleteResult extends WAResult<Object> {

    private String applyDate;
    private String deleteDate;

    /**
     * Date the deletion was applied for
     */
    public String getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(String applyDate) {
        this.applyDate = applyDate;
    }

    /**
     * Date the account will be deleted on
     */
    public String getDeleteDate() {
        return deleteDate;
    }

    public void setDeleteDate(String deleteDate) {
        this.deleteDate = deleteDate;
    }

    @Override
    public String toString() {
        return "WADeleteResult{" +
                "applyDate='" + applyDate + '\'' +
                ", deleteDate='" + deleteDate + '\'' +
                "} " + super.toString();
    }
}
