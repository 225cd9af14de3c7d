// Stand-in for Didomi's consent SDK (io.didomi.sdk:android), which is not served here: only what
// the app calls, with the consent state kept in the app's preferences.
package io.didomi.sdk.functionalinterfaces;

/**
 * A task Didomi runs later, when it is ready or when it fails.
 */
public interface DidomiCallable {
    void call() throws Exception;
}
