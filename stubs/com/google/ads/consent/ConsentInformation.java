// Stand-in for the Google consent SDK (com.google.ads.consent), with only what the app uses.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's consent settings, kept in shared preferences.
 */
public class ConsentInformation {

    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        preferences = context.getSharedPreferences("com.google.ads.consent", Context.MODE_PRIVATE);
    }

    /**
     * Returns a new object on every call, unlike the SDK, which keeps one instance.
     */
    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    /** Whether the user is tagged as under the age of consent: false unless stored so. */
    public boolean isTaggedForUnderAgeOfConsent() {
        return preferences.getBoolean("tagged_under_age_of_consent", false);
    }
}
