/*
 * Keeps a placeholder banner in each registered ad layout in step with AdManager's running flag.
 * loadContentAd registers a layout in a weak set and shows it at once, and refresh walks that set
 * again after AdManager.start or stop. Both go through show, which adds or removes the tagged
 * banner. Views are changed here, so calls belong on the main thread.
 */
package com.mivorio.dev601399.app650281;

import android.app.Activity;
import android.app.Application;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for an ad network's banner loader: no ads are fetched. While AdManager runs, the ad
 * layout holds a plain placeholder banner, a TextView with the word "Ad"; otherwise it holds none.
 */
public final class AdHelper {

    /**
     * The tag lets show find its own banner, so a second load or refresh adds no duplicate and
     * removal leaves the layout's other children alone.
     */
    private static final String BANNER_TAG = "placeholder_ad";

    // The layouts loaded so far, for refresh(); weak so a closed screen is not kept.
    private static final Set<LinearLayout> layouts = Collections.newSetFromMap(new WeakHashMap<LinearLayout, Boolean>());

    /** Starts the ad network for the app, so screens show their banner. */
    public static void init(Application application) {
        AdManager.start(application);
    }

    /**
     * A null layout is skipped and never registered; registering the same layout twice is
     * harmless, since the set holds it once.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout == null) {
            return;
        }
        layouts.add(adLayout);
        show(adLayout);
    }

    /** Shows the banner again in every loaded layout, or removes it when ads were stopped. */
    public static void refresh() {
        // The copy holds each layout strongly while it is shown and keeps the loop apart from the
        // weak set itself.
        for (LinearLayout adLayout : new ArrayList<LinearLayout>(layouts)) {
            show(adLayout);
        }
    }

    /**
     * Idempotent: with ads running it appends one full-width banner only when none is tagged, and
     * with ads stopped it removes only the tagged banner.
     */
    private static void show(LinearLayout adLayout) {
        View banner = adLayout.findViewWithTag(BANNER_TAG);
        if (AdManager.isRunning()) {
            if (banner == null) {
                TextView text = new TextView(adLayout.getContext());
                text.setTag(BANNER_TAG);
                text.setText("Ad");
                text.setGravity(Gravity.CENTER);
                adLayout.addView(text, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        } else if (banner != null) {
            adLayout.removeView(banner);
        }
    }
}
