package com.mivorio.dev601399.app650281;

import android.graphics.drawable.ColorDrawable;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * Consent-form callbacks that record on the application whether ads may be personalized.
 */
final class MivorioConsentListener extends ConsentFormListener {

    final MivorioApplication application;

    MivorioConsentListener(MivorioApplication application) {
        super();
        this.application = application;
    }

    @Override
    public void a(ConsentStatus consentStatus) {
        // Every status other than PERSONALIZED clears the flag. A null status throws here.
        if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
            application.adsPersonalized = true;
        } else {
            application.adsPersonalized = false;
        }
    }

    @Override
    public void a() {
        ConsentForm form = application.consentForm;
        // Only a loaded form is shown as a full-screen dialog
        if (form.loadState != ConsentForm.LoadState.LOADED) {
            form.listener.b();
            return;
        }
        // When b() is true, the form is not shown and the listener's b() callback runs instead.
        if (ConsentInformation.a(form.context).b()) {
            form.listener.b();
            return;
        }
        // -1 is MATCH_PARENT in both directions. ColorDrawable(0) is fully transparent.
        form.dialog.getWindow().setLayout(-1, -1);
        form.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        form.dialog.setOnShowListener(new ConsentForm$3(form));
        form.dialog.show();
        // If show() returns without the dialog showing, this is reported the same way as an
        // unloaded form.
        if (!form.dialog.isShowing()) {
            form.listener.b();
        }
    }

    @Override
    public void b() {
        application.adsPersonalized = false;
    }
}
