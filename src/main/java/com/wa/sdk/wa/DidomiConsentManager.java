/*
 * Connects the Didomi consent SDK to every component registered under the CMP_VENDOR module. init
 * reads a notice ID from the manifest metadata. If that ID is absent, the activity is not a
 * FragmentActivity, or setup throws, every vendor is told the CMP is disabled. Otherwise event
 * listeners and ready and error hooks are registered before Didomi is initialized. Once Didomi is
 * ready, vendors are enabled and the Google consent state is pushed to them. Later consent changes
 * push it again. Callers can queue work to run after the first consent notice closes. The
 * singleton shares this state across the whole process.
 */
package com.wa.sdk.wa;

import android.app.Activity;
import android.os.BaseBundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.wa.sdk.cmp.WAICmpVendor;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.WACPHelper;
import com.wa.sdk.common.utils.WAUtil;
import com.wa.sdk.core.WAComponentFactory;
import com.wa.sdk.core.WASdkProperties;

import io.didomi.sdk.Didomi;
import io.didomi.sdk.DidomiInitializeParameters;
import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.events.HideNoticeEvent;
import io.didomi.sdk.events.ShowNoticeEvent;
import io.didomi.sdk.functionalinterfaces.DidomiCallable;
import io.didomi.sdk.models.CurrentUserStatus;

import java.util.ArrayList;
import java.util.Map;

public class DidomiConsentManager implements LogUtil.LoggerInterface {
    /**
     * Becomes true only after initialize is called without an exception, so a call that failed or
     * found no notice ID can be retried.
     */
    private boolean initialized;
    private boolean hasNoticeId;
    private String noticeId;
    /**
     * True while Didomi reports that user consent still has to be collected. While it is true,
     * callbacks added through addAfterInitShowingCallback are queued instead of run.
     */
    private boolean userStatusCollected;

    /**
     * Double-checked locking on a volatile field, so every thread gets one instance.
     */
    private static volatile DidomiConsentManager instance;

    public static DidomiConsentManager getInstance() {
        if (null == instance) {
            synchronized (DidomiConsentManager.class) {
                if (null == instance) {
                    instance = new DidomiConsentManager();
                }
            }
        }
        return instance;
    }

    private DidomiConsentManager() {}

    public interface AfterInitShowingCallback {
        void execute();
    }

    /**
     * Holds the callbacks deferred while consent collection is pending. They run when the notice
     * hides or Didomi reports an error.
     */
    private final ArrayList<AfterInitShowingCallback> afterInitShowingCallbacks = new ArrayList<>();

    public void init(Activity activity) {
        if (initialized) {
            LogUtil.d(this, "already initialize.");
            return;
        }

        BaseBundle bundle = WAUtil.getMataDatasFromManifest(activity);
        if (null != bundle && !bundle.isEmpty() && bundle.containsKey("com.wa.sdk.CONSENT_NOTICE_ID")) {
            noticeId = bundle.getString("com.wa.sdk.CONSENT_NOTICE_ID", "");
        }
        // An empty string from the metadata counts as missing, the same as no key at all.
        hasNoticeId = !TextUtils.isEmpty(noticeId);
        if (!hasNoticeId) {
            LogUtil.i(this, "Not initialize Didomi, no config Notice ID.");
            notifyCmpDisabled();
            return;
        }
        
        if (activity instanceof FragmentActivity) {
            // Didomi's UI is set up before initialize, and it needs a FragmentActivity. Any other
            // Activity type is reported through WACPHelper.crash.
            setupUI((FragmentActivity) activity);
        } else {
            LogUtil.e(this, "Didomi initialize error, Activity object is not FragmentActivity");
            notifyCmpDisabled();
            WACPHelper.crash(WACPHelper.IntegrationError.ConsentActivityError);
            return;
        }

        try {
            Didomi.getInstance().addEventListener(new EventListener() {
                @Override
                public void consentChanged(@NonNull ConsentChangedEvent consentChangedEvent) {
                    super.consentChanged(consentChangedEvent);
                    LogUtil.d(DidomiConsentManager.this, "consentChanged");
                    // Each consent change schedules a fresh sync, so vendors follow what the user
                    // chose.
                    scheduleConsentSync();
                }

                @Override
                public void hideNotice(@NonNull HideNoticeEvent hideNoticeEvent) {
                    super.hideNotice(hideNoticeEvent);
                    LogUtil.d(DidomiConsentManager.this, "hideNotice");
                    // The notice closing ends the pending state, so queued callbacks run now and
                    // later ones run at once.
                    userStatusCollected = false;
                    invokeAfterInitShowingCallbacks();
                }

                @Override
                public void showNotice(@NonNull ShowNoticeEvent showNoticeEvent) {
                    super.showNotice(showNoticeEvent);
                    LogUtil.d(DidomiConsentManager.this, "showNotice");
                }
            });

            Didomi.getInstance().onReady(this::onDidomiReady);
            Didomi.getInstance().onError(this::onDidomiError);

            DidomiInitializeParameters parameters = new DidomiInitializeParameters(
                    "YOUR_DIDOMI_API_KEY", 
                    null, null, null, false, null, noticeId);
            LogUtil.i(this, "initialize Notice ID: " + noticeId);
            // Initialization uses the Application, not the Activity. The ready or error hook
            // registered above reports the result.
            Didomi.getInstance().initialize(activity.getApplication(), parameters);

            initialized = true;
        } catch (Exception e) {
            LogUtil.e(this, "CMP initialize error:" + e);
            notifyCmpDisabled();
        }
    }

    public void showPreferencesWhenReady(FragmentActivity context) {
        // Opening preferences waits until Didomi is ready, so it can be called right after init.
        callAfterReady(() -> {
            showPreferences(context);
        });
    }

    public void setupUI(FragmentActivity context) {
        Didomi.getInstance().setupUI(context);
    }

    private static void showPreferences(FragmentActivity context) {
        Didomi.getInstance().showPreferences(context);
    }

    public void addAfterInitShowingCallback(AfterInitShowingCallback callback) {
        // Callbacks are queued only while status collection is pending. Otherwise a non-null
        // callback runs on the calling thread at once, and a null one is ignored.
        if (userStatusCollected) {
            LogUtil.d(this, "init notice is showing, add to AfterInitShowingCallback: " + callback);
            afterInitShowingCallbacks.add(callback);
        } else {
            LogUtil.v(this, "init notice not showing, call immediately.");
            if (null != callback) {
                callback.execute();
            }
        }
    }

    /**
     * Runs each non-null queued callback in list order and then removes the ones that ran. Removal
     * happens in a second pass, so the indexed loop is not disturbed while the callbacks execute.
     * Null entries are skipped and stay in the list.
     */
    private void invokeAfterInitShowingCallbacks() {
        if (!afterInitShowingCallbacks.isEmpty()) {
            LogUtil.d(this, "AfterInitShowingCallback not empty, size:" + afterInitShowingCallbacks.size() + ", list:" + afterInitShowingCallbacks);
            ArrayList<AfterInitShowingCallback> calledList = new ArrayList<>();

            for (int i = 0; i < afterInitShowingCallbacks.size(); i++) {
                AfterInitShowingCallback callback = afterInitShowingCallbacks.get(i);
                if (null != callback) {
                    callback.execute();
                    calledList.add(callback);
                }
            }

            for (AfterInitShowingCallback callback : calledList) {
                String callbackString = callback.toString();
                boolean remove = afterInitShowingCallbacks.remove(callback);
                LogUtil.d(this, "Remove mAfterInitShowingCallbacks called index:" + remove + " , callbackString:" + callbackString);
            }
        }
    }

    private void onDidomiReady() {
        // When Didomi needs user status, the notice is expected to show. The sync then waits for
        // the consentChanged event instead of running here.
        userStatusCollected = Didomi.getInstance().shouldUserStatusBeCollected();
        LogUtil.d(this, "shouldUserStatusBeCollected: " + userStatusCollected);
        notifyCmpEnabled();
        if (!userStatusCollected) {
            scheduleConsentSync();
        }
    }

    private void onDidomiError() {
        // On error the CMP is treated as disabled and nothing stays pending, so deferred callbacks
        // are released.
        LogUtil.e(this, "onError: first init without network.");
        notifyCmpDisabled();
        userStatusCollected = false;
        invokeAfterInitShowingCallbacks();
    }

    private void scheduleConsentSync() {
        callAfterReady(this::syncConsentState);
    }

    /**
     * Didomi's onReady holds the task until the SDK is ready. If registering throws, the error is
     * only logged and the task never runs.
     */
    private void callAfterReady(DidomiCallable task) {
        try {
            Didomi.getInstance().onReady(task);
        } catch (Exception e) {
            LogUtil.e(this, "callAfterReady  Error:" + e);
        }
    }

    /**
     * Reads the enabled flags of two Didomi vendor IDs, and a missing vendor counts as disabled.
     * Each CMP_VENDOR component gets the AND of both flags as its general consent, and both flags
     * separately for Firebase. For example, "google" enabled and the other ID disabled gives
     * updateConsent(false) and updateFirebaseConsent(true, false).
     */
    private void syncConsentState() {
        CurrentUserStatus status = Didomi.getInstance().getCurrentUserStatus();
        CurrentUserStatus.VendorStatus googleAnalytics = status.getVendors().get("googleana-4TXnJigR");
        CurrentUserStatus.VendorStatus google = status.getVendors().get("google");
        boolean analyticsAllowed = googleAnalytics != null && googleAnalytics.getEnabled();
        boolean googleVendorAllowed = google != null && google.getEnabled();
        LogUtil.i(this, "setting consent state, Google:" + googleVendorAllowed + ", GoogleAnalytics:" + analyticsAllowed);
        Map<String, ?> cmpVendors = WASdkProperties.getInstance()
                .getComponentsByModule("CMP_VENDOR");
        for (String platform : cmpVendors.keySet()) {
            // A component is created from each registered platform key. Keys for which the factory
            // returns null are skipped.
            WAICmpVendor vendor = WAComponentFactory.createComponent(platform, "CMP_VENDOR");
            if (null != vendor) {
                vendor.updateConsent(googleVendorAllowed && analyticsAllowed);
                vendor.updateFirebaseConsent(googleVendorAllowed, analyticsAllowed);
            }
        }
    }

    private void notifyCmpDisabled() {
        LogUtil.v(this, "call onDisableCmp");
        Map<String, ?> cmpVendors = WASdkProperties.getInstance()
                .getComponentsByModule("CMP_VENDOR");
        for (String platform : cmpVendors.keySet()) {
            WAICmpVendor vendor = WAComponentFactory.createComponent(platform, "CMP_VENDOR");
            if (null != vendor) {
                vendor.onDisableCmp();
            }
        }
    }

    private void notifyCmpEnabled() {
        LogUtil.v(this, "call onEnableCmp");
        Map<String, ?> cmpVendors = WASdkProperties.getInstance()
                .getComponentsByModule("CMP_VENDOR");
        for (String platform : cmpVendors.keySet()) {
            WAICmpVendor vendor = WAComponentFactory.createComponent(platform, "CMP_VENDOR");
            if (null != vendor) {
                vendor.onEnableCmp();
            }
        }
    }

    @Override
    public String getLogSource() {
        return "DidomiCmp";
    }

    @Override
    public String getLogTag() {
        return LogTags.TAG;
    }
}
