// Stand-in for Didomi's consent SDK (io.didomi.sdk:android), which is not served here: only what
// the app calls, with the consent state kept in the app's preferences.
package io.didomi.sdk;

/**
 * Settings passed to Didomi.initialize. The stand-in loads no configuration, so it keeps only the
 * API key and the notice id; the other arguments are accepted and ignored.
 */
public class DidomiInitializeParameters {

    public final String apiKey;
    public final String noticeId;

    public DidomiInitializeParameters(String apiKey, String localConfigurationPath,
                                      String remoteConfigurationUrl, String providerId,
                                      boolean disableDidomiRemoteConfig, String languageCode,
                                      String noticeId) {
        this.apiKey = apiKey;
        this.noticeId = noticeId;
    }
}
