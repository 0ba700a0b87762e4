/*
 * Launches each screen from a launcher intent and checks that the playlist it shows holds the
 * expected track titles. launch() builds and fully sets up the activity, then pumps the services
 * it started. titles() reads the RecyclerView's PlaylistAdapter directly, so the result does not
 * depend on which rows have been laid out.
 */
package com.mivorio.dev601399.app650281;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Each screen opens from its launcher intent and lists the shipped tracks. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() { Host.install(); }

    static <T extends Activity> T launch(Class<T> cls) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(Host.app(), cls);
        // setup() takes the activity through create, start and resume; pump() then delivers the
        // services the screen started, so the playlist and the service are settled before the
        // caller looks.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        Host.pump();
        return activity;
    }

    static List<String> titles(Activity activity) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        // Reads the adapter's items, not the visible rows, so every track is counted even if it is
        // off screen.
        for (int i = 0; i < adapter.getItemCount(); i++)
            titles.add(((AudioItem) adapter.getItem(i)).title);
        return titles;
    }

    @Test
    public void audio175435ListsItsTracks() {
        Audio175435 activity = launch(Audio175435.class);
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.Audio175435_track_titles)),
                titles(activity));
    }

    @Test
    public void audio368855ListsItsTracksWithThePlaylistExpanded() {
        Audio368855 activity = launch(Audio368855.class);
        // A fixed list in order, not the Audio175435 string array, because this screen's expanded
        // playlist holds its own entries.
        assertEquals(Arrays.asList("Chime", "Bell", "Chord Download", "Mivorio Live", "Soft Tone", "Hum", "Evening Chord"),
                titles(activity));
    }
}
