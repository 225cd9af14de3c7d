package com.wa.sdk.user.model;

/**
 * Callback of the game review window. One of the methods is called per user action.
 */
public interface WAGameReviewCallback {

    /**
     * The user chose to ask for help instead of reviewing.
     */
    void onOpenAiHelp();

    /**
     * The user finished the review.
     */
    void onReviewComplete();

    /**
     * The user declined to review.
     */
    void onReject();

    /**
     * The review window could not be opened.
     */
    void onError(int code, String message);
}
