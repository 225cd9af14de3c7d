// Stand-in for Didomi's consent SDK (io.didomi.sdk:android), which is not served here: only what
// the app calls, with the consent state kept in the app's preferences.
package io.didomi.sdk.events;

/**
 * Receives Didomi's events. Every method does nothing by default, so a listener overrides only the
 * events it needs.
 */
public class EventListener {

    public void consentChanged(ConsentChangedEvent event) {
    }

    public void hideNotice(HideNoticeEvent event) {
    }

    public void showNotice(ShowNoticeEvent event) {
    }
}
