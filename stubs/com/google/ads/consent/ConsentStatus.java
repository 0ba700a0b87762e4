// Stand-in for the Google consent SDK (com.google.ads.consent), with only what the app uses.
package com.google.ads.consent;

/**
 * Has no UNKNOWN value, unlike the SDK's enum.
 */
public enum ConsentStatus {
    NON_PERSONALIZED, PERSONALIZED
}
