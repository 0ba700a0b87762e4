// Stand-in for the Google consent SDK (com.google.ads.consent), with only what the app uses.
package com.google.ads.consent;

/**
 * Callbacks of a ConsentForm. Each does nothing unless overridden.
 */
public abstract class ConsentFormListener {

    /** The form is loaded and may be shown. */
    public void onConsentFormLoaded() {
    }

    /** The user chose; the form is closed. */
    public void onConsentFormClosed(ConsentStatus consentStatus) {
    }

    /** The form could not be loaded or shown. */
    public void onConsentFormError() {
    }
}
