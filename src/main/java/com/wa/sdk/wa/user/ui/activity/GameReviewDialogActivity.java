package com.wa.sdk.wa.user.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.wa.sdk.common.model.WACallbackManager;
import com.wa.sdk.common.model.WACallbackManagerImpl;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.csc.WACscProxy;
import com.wa.sdk.user.model.WAGameReviewCallback;
import com.wa.sdk.wa.LogTags;
import com.wa.sdk.wa.R;

/**
 * Dialog screen that asks the player to rate the game. The player can rate it (the app's store
 * page opens), decline, or ask for help instead (AI help opens; that choice shows only when AI
 * help is on).
 * <p>
 * {@link #open(Activity, WAGameReviewCallback)} starts it with startActivityForResult under the
 * request code of WACallbackManagerImpl.RequestCodeOffset.GameReview, after registering the
 * callback there; the host activity must hand its results to WACommonProxy.onActivityResult.
 * The choice comes back as the result code: {@link #RESULT_REVIEW_COMPLETE},
 * {@link #RESULT_REJECT} or {@link #RESULT_OPEN_AI_HELP}; {@link #RESULT_STORE_UNAVAILABLE} when
 * the store page could not be opened, RESULT_CANCELED when the screen closed without a choice.
 */
public class GameReviewDialogActivity extends Activity {

    public static final int RESULT_REVIEW_COMPLETE = Activity.RESULT_FIRST_USER;
    public static final int RESULT_REJECT = Activity.RESULT_FIRST_USER + 1;
    public static final int RESULT_OPEN_AI_HELP = Activity.RESULT_FIRST_USER + 2;
    /**
     * The player chose to rate, but no app could open the store page.
     */
    public static final int RESULT_STORE_UNAVAILABLE = Activity.RESULT_FIRST_USER + 3;

    private static final String TAG = "GameReviewDialogActivity";

    /**
     * Shows the review dialog over the activity and reports the player's choice to the callback:
     * onReviewComplete, onReject or onOpenAiHelp. onError(400, ...) comes when the activity is
     * missing or finishing, when no app could open the store page, or when the dialog closed
     * without a choice.
     */
    public static void open(final Activity activity, final WAGameReviewCallback callback) {
        if (activity == null || activity.isFinishing()) {
            if (callback != null) {
                callback.onError(400, "Activity is null or finishing");
            }
            return;
        }
        int requestCode = WACallbackManagerImpl.RequestCodeOffset.GameReview.toRequestCode();
        WACallbackManager.getInstance().registerCallbackImpl(requestCode, new WACallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (callback == null) {
                    return true;
                }
                switch (resultCode) {
                    case RESULT_REVIEW_COMPLETE:
                        callback.onReviewComplete();
                        break;
                    case RESULT_REJECT:
                        callback.onReject();
                        break;
                    case RESULT_OPEN_AI_HELP:
                        callback.onOpenAiHelp();
                        break;
                    case RESULT_STORE_UNAVAILABLE:
                        callback.onError(400, "No app can open the store page");
                        break;
                    default:
                        callback.onError(400, "Game review closed without a choice");
                        break;
                }
                return true;
            }
        });
        activity.startActivityForResult(new Intent(activity, GameReviewDialogActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wa_sdk_activity_game_review);
        // Touching outside does not close it: the player has to choose.
        setFinishOnTouchOutside(false);

        Button rateButton = findViewById(R.id.wa_sdk_btn_review_rate);
        rateButton.setOnClickListener(this::onRateClick);
        Button rejectButton = findViewById(R.id.wa_sdk_btn_review_reject);
        rejectButton.setOnClickListener(this::onRejectClick);
        Button helpButton = findViewById(R.id.wa_sdk_btn_review_help);
        helpButton.setOnClickListener(this::onHelpClick);
        helpButton.setVisibility(WACscProxy.isOpenAiHelp() ? View.VISIBLE : View.GONE);
    }

    private void onRateClick(View view) {
        finishWithChoice(openStorePage() ? RESULT_REVIEW_COMPLETE : RESULT_STORE_UNAVAILABLE);
    }

    private void onRejectClick(View view) {
        finishWithChoice(RESULT_REJECT);
    }

    private void onHelpClick(View view) {
        WACscProxy.openAiHelpV2();
        finishWithChoice(RESULT_OPEN_AI_HELP);
    }

    /**
     * Back counts as declining.
     */
    @Override
    public void onBackPressed() {
        finishWithChoice(RESULT_REJECT);
    }

    private void finishWithChoice(int resultCode) {
        setResult(resultCode);
        finish();
    }

    /**
     * Opens this app's page in a store app, or in the browser when no store app is there.
     *
     * @return false when neither could be opened
     */
    private boolean openStorePage() {
        String packageName = getPackageName();
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(marketIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            LogUtil.w(LogTags.TAG, TAG, "no store app: " + e.getMessage());
        }
        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(webIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            LogUtil.e(LogTags.TAG, TAG, "no app can open the store page: " + e.getMessage());
            return false;
        }
    }
}
