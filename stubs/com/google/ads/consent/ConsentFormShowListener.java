// Stand-in for the Google consent SDK (com.google.ads.consent), with only what the app uses.
package com.google.ads.consent;

import android.content.DialogInterface;

/**
 * Runs when the consent form's dialog opens: the first choice takes the focus.
 */
public class ConsentFormShowListener implements DialogInterface.OnShowListener {

    private final ConsentForm form;

    public ConsentFormShowListener(ConsentForm form) {
        this.form = form;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        form.firstChoice.requestFocus();
    }
}
