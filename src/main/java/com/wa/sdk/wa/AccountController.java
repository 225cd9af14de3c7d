package com.wa.sdk.wa;

/**
 * State that the login dialogs share. Each dialog makes its own controller; the privacy policy
 * answer is the user's, not a dialog's, so it is kept once for all of them.
 */
public class AccountController {

    /**
     * Whether the user agreed to the privacy policy. WALoginDialog sets it (from the saved answer
     * and the policy checkbox); the login pages of every dialog read it. Shared by all
     * controllers.
     */
    public static boolean policyAgreed = true;

    /**
     * The policy answer as the mobile login page reads it: the shared {@link #policyAgreed} at the
     * time this controller was made. A login page's dialog is made after the policy was answered
     * and the answer can't change while that dialog is up.
     */
    public boolean agreedToPolicy = policyAgreed;

    /**
     * Log in with the login way cached from last time, and cache the one used now.
     */
    public boolean autoLogin;

    /**
     * Set by LoginDialog from the autoLogin of the dialog that opened it.
     */
    public boolean isRegister;

    /**
     * Whether the mobile login is to be remembered for the next start.
     */
    public boolean remember;

    /**
     * Whether the email login is to be remembered for the next start.
     */
    public boolean rememberLogin;

    /**
     * True for the controller of the full login dialog (LoginDialog).
     */
    public boolean fromDialog;

    /**
     * Channel that a new account is signed up through; null for none.
     */
    public String channel;
}
