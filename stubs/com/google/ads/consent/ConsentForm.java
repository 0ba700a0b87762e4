// Stand-in for the Google consent SDK (com.google.ads.consent), with only what the app uses.
package com.google.ads.consent;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A plain dialog that asks whether ads may be personalized. Each of its two choices closes it
 * and hands PERSONALIZED or NON_PERSONALIZED to the listener. The dialog needs an Activity
 * context to be shown.
 */
public class ConsentForm {

    public enum LoadState { NOT_READY, LOADING, LOADED }

    public LoadState loadState = LoadState.NOT_READY;
    public final ConsentFormListener listener;
    public final Context context;
    public final Dialog dialog;
    Button firstChoice;

    /**
     * This form is made with a public constructor; the SDK builds its ConsentForm through
     * ConsentForm.Builder.
     */
    public ConsentForm(Context context, ConsentFormListener listener) {
        this.context = context;
        this.listener = listener;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only a choice closes the form.
        dialog.setCancelable(false);
    }

    /** Builds the form, then tells the listener it is loaded. */
    public void load() {
        // Builds a native dialog and reports it loaded at once, while the SDK loads an HTML form
        // into a web view and reports through the listener later.
        loadState = LoadState.LOADING;
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        panel.setPadding(padding, padding, padding, padding);
        TextView question = new TextView(context);
        question.setTextColor(Color.BLACK);
        question.setText("May the ads in this app be personalized for you?");
        panel.addView(question);
        firstChoice = addChoice(panel, "Personalized ads", ConsentStatus.PERSONALIZED);
        addChoice(panel, "Non-personalized ads", ConsentStatus.NON_PERSONALIZED);
        // The window may fill the screen; the panel stays in its middle.
        FrameLayout root = new FrameLayout(context);
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        dialog.setContentView(root);
        loadState = LoadState.LOADED;
        listener.onConsentFormLoaded();
    }

    private Button addChoice(LinearLayout panel, String text, ConsentStatus status) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(new Choice(status));
        panel.addView(button);
        return button;
    }

    final class Choice implements View.OnClickListener {

        private final ConsentStatus status;

        Choice(ConsentStatus status) {
            this.status = status;
        }

        @Override
        public void onClick(View view) {
            dialog.dismiss();
            listener.onConsentFormClosed(status);
        }
    }
}
