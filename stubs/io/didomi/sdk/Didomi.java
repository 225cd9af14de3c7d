// Stand-in for Didomi's consent SDK (io.didomi.sdk:android), which is not served here: only what
// the app calls, with the consent state kept in the app's preferences.
package io.didomi.sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.events.HideNoticeEvent;
import io.didomi.sdk.events.ShowNoticeEvent;
import io.didomi.sdk.functionalinterfaces.DidomiCallable;
import io.didomi.sdk.models.CurrentUserStatus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Consent stand-in. It reaches no network and draws no UI: the consent state is stored in the
 * app's preferences (so a later start of the app finds it) and changes only through setVendorStatus. Initializing becomes ready on the main thread right away
 * (or fails when the API key is empty). The "notice" is shown once ready, when setupUI was called
 * and no choice has been recorded: it fires showNotice and, having nothing to draw, closes at once
 * with hideNotice, recording no choice.
 */
public class Didomi {

    private static final String TAG = "DidomiStandIn";

    private static Didomi instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<DidomiCallable> readyCallables = new ArrayList<>();
    private final List<DidomiCallable> errorCallables = new ArrayList<>();
    /** Vendor id to enabled, in the order the vendors were first set. */
    private final Map<String, Boolean> vendorStatus = new LinkedHashMap<>();

    private boolean initializing;
    private boolean ready;
    private boolean failed;
    private boolean userChoiceRecorded;
    private WeakReference<FragmentActivity> uiActivity;
    private SharedPreferences store;

    public static synchronized Didomi getInstance() {
        if (instance == null) {
            instance = new Didomi();
        }
        return instance;
    }

    private Didomi() {
    }

    public void addEventListener(EventListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Runs the task now when ready, otherwise once initializing succeeds.
     */
    public void onReady(DidomiCallable callable) {
        synchronized (this) {
            if (!ready) {
                readyCallables.add(callable);
                return;
            }
        }
        runCallable(callable);
    }

    /**
     * Runs the task now when initializing failed, otherwise if it fails later.
     */
    public void onError(DidomiCallable callable) {
        synchronized (this) {
            if (!failed) {
                errorCallables.add(callable);
                return;
            }
        }
        runCallable(callable);
    }

    /**
     * Only the first call counts. Ready (or failed) is reported on the main thread after this
     * returns; an empty API key fails.
     */
    public void initialize(Application application, DidomiInitializeParameters parameters) {
        if (application == null || parameters == null) {
            throw new IllegalArgumentException("application and parameters must not be null");
        }
        synchronized (this) {
            if (initializing || ready) {
                return;
            }
            initializing = true;
            store = application.getSharedPreferences("didomi_stand_in", Context.MODE_PRIVATE);
            for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
                vendorStatus.put(entry.getKey(), (Boolean) entry.getValue());
                userChoiceRecorded = true;
            }
        }
        final boolean valid = parameters.apiKey != null && !parameters.apiKey.isEmpty();
        Log.i(TAG, "initialize, notice id: " + parameters.noticeId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (valid) {
                    becomeReady();
                } else {
                    fail();
                }
            }
        });
    }

    /**
     * Remembers the activity the notice belongs to, and shows the notice if it is due.
     */
    public void setupUI(FragmentActivity activity) {
        uiActivity = new WeakReference<>(activity);
        if (isReady()) {
            showNoticeIfNeeded();
        }
    }

    /**
     * The stand-in has no preferences screen; the consent state is left as it is.
     */
    public void showPreferences(FragmentActivity activity) {
        Log.i(TAG, "showPreferences: no preferences screen in the stand-in");
    }

    /**
     * True until a choice has been recorded with setVendorStatus.
     */
    public synchronized boolean shouldUserStatusBeCollected() {
        return !userChoiceRecorded;
    }

    public synchronized CurrentUserStatus getCurrentUserStatus() {
        Map<String, CurrentUserStatus.VendorStatus> vendors = new LinkedHashMap<>();
        for (Map.Entry<String, Boolean> entry : vendorStatus.entrySet()) {
            vendors.put(entry.getKey(), new CurrentUserStatus.VendorStatus(entry.getValue()));
        }
        return new CurrentUserStatus(vendors);
    }

    /**
     * The stand-in's way to record the user's choice for one vendor. Fires consentChanged when the
     * status differs from the stored one.
     */
    public void setVendorStatus(String vendorId, boolean enabled) {
        boolean changed;
        synchronized (this) {
            userChoiceRecorded = true;
            Boolean old = vendorStatus.put(vendorId, enabled);
            changed = old == null || old != enabled;
            if (store != null) {
                store.edit().putBoolean(vendorId, enabled).apply();
            }
        }
        if (changed) {
            for (EventListener listener : listeners) {
                listener.consentChanged(new ConsentChangedEvent());
            }
        }
    }

    private synchronized boolean isReady() {
        return ready;
    }

    private void becomeReady() {
        List<DidomiCallable> callables;
        synchronized (this) {
            ready = true;
            failed = false;
            callables = new ArrayList<>(readyCallables);
            readyCallables.clear();
            errorCallables.clear();
        }
        for (DidomiCallable callable : callables) {
            runCallable(callable);
        }
        showNoticeIfNeeded();
    }

    private void fail() {
        List<DidomiCallable> callables;
        synchronized (this) {
            failed = true;
            initializing = false;
            callables = new ArrayList<>(errorCallables);
            errorCallables.clear();
        }
        Log.e(TAG, "initialize failed: empty API key");
        for (DidomiCallable callable : callables) {
            runCallable(callable);
        }
    }

    private void showNoticeIfNeeded() {
        FragmentActivity activity = uiActivity == null ? null : uiActivity.get();
        if (activity == null || !shouldUserStatusBeCollected()) {
            return;
        }
        for (EventListener listener : listeners) {
            listener.showNotice(new ShowNoticeEvent());
        }
        // Nothing is drawn, so the notice closes straight away without a choice.
        for (EventListener listener : listeners) {
            listener.hideNotice(new HideNoticeEvent());
        }
    }

    private void runCallable(DidomiCallable callable) {
        if (callable == null) {
            return;
        }
        try {
            callable.call();
        } catch (Exception e) {
            Log.e(TAG, "callable error: " + e);
        }
    }
}
