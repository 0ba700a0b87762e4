/*
 * Runs every launcher activity of the app's own package under Robolectric, one after another, and
 * prints what each shows: the action-bar title, the playlist rows and the player bar. Host.install
 * runs first. Each activity is built with its launch intent and set up, Host.pump is called, and
 * the screen is printed. It is then taken through pause, stop and destroy, with a second
 * Host.pump, before the next activity starts.
 */
package com.mivorio.dev601399.app650281;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (see README): runs the app as Android would, under Robolectric, and prints
 * what each launcher screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.install();
        System.out.println("Application: " + Host.app().getClass().getName());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Host.app().getPackageName());
        // Only activities that answer MAIN/LAUNCHER within this package are visited, in the order
        // the package manager returns them.
        for (ResolveInfo info : Host.app().getPackageManager().queryIntentActivities(main, 0)) {
            Intent launch = new Intent(main).setClassName(Host.app(), info.activityInfo.name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
            Host.pump();
            print(controller.get());
            // Ending this screen's lifecycle before the loop builds the next one keeps only one
            // screen alive at a time.
            controller.pause().stop().destroy();
            Host.pump();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": "
                + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Measure specs of 0 are unspecified. The layout then gives the list a 1080 by 1920 box.
        // The printed rows come from the adapter, not from the laid-out views.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // When the list has no adapter, no rows are printed.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
            System.out.println("  " + (i + 1) + ". " + ((AudioItem) adapter.getItem(i)).title);
        // A visible pause button is read as playing, so the bar prints "pause"; otherwise it
        // prints "play".
        boolean playing = activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
        System.out.println("  [" + (playing ? "pause" : "play") + "] "
                + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
