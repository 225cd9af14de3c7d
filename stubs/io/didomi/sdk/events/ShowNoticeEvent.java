// Stand-in for Didomi's consent SDK (io.didomi.sdk:android), which is not served here: only what
// the app calls, with the consent state kept in the app's preferences.
package io.didomi.sdk.events;

/**
 * The consent notice was shown.
 */
public class ShowNoticeEvent {
}
