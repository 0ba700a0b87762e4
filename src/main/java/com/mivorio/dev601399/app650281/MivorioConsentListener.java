/*
 * Receives the consent form's events and records in MivorioApplication.adsPersonalized whether ads
 * may be personalized. Once loaded, the form is shown as a full-screen dialog with a transparent
 * background. Each case where it can't be shown goes to onConsentFormError, which sets the flag
 * false. Closing the form sets the flag true only for the PERSONALIZED status.
 */
package com.mivorio.dev601399.app650281;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentFormShowListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

final class MivorioConsentListener extends ConsentFormListener {

    final MivorioApplication application;

    MivorioConsentListener(MivorioApplication application) {
        super();
        this.application = application;
    }

    @Override
    public void onConsentFormClosed(ConsentStatus consentStatus) {
        if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
            application.adsPersonalized = true;
        } else {
            application.adsPersonalized = false;
        }
    }

    @Override
    public void onConsentFormLoaded() {
        // The application assigns consentForm before calling load(), so the field is set by the
        // time this callback runs.
        ConsentForm form = application.consentForm;
        // Only a loaded form is shown as a full-screen dialog
        if (form.loadState != ConsentForm.LoadState.LOADED) {
            form.listener.onConsentFormError();
            return;
        }
        // A user tagged as under the age of consent is not shown the form; the listener's
        // onConsentFormError() callback runs instead.
        if (ConsentInformation.getInstance(form.context).isTaggedForUnderAgeOfConsent()) {
            form.listener.onConsentFormError();
            return;
        }
        form.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        form.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The show listener is attached before show() so it receives that show event.
        form.dialog.setOnShowListener(new ConsentFormShowListener(form));
        form.dialog.show();
        // If the dialog did not end up showing, the flag is cleared through the error callback.
        if (!form.dialog.isShowing()) {
            form.listener.onConsentFormError();
        }
    }

    @Override
    public void onConsentFormError() {
        application.adsPersonalized = false;
    }
}
