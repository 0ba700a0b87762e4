/*
 * Robolectric tests that open the app's screens and check the shell around them: default
 * preferences, foreground reporting, the consent form, ad banners, toolbar theming, the base
 * activity's hooks, the ringtone service, AspectRatioImageView measuring and the preferences
 * fragment. Each test starts from Host.install() and routes MivorioApplication's static foreground
 * listener into the foreground list, which tearDown detaches again. open() builds and fully starts
 * a screen, after which tests drive its lifecycle through the returned controller and inspect
 * views with find(). The ringtone tests start SetRingtoneService and read its answers as local
 * broadcasts collected by listen(), which is registered before the service starts.
 */
package com.mivorio.dev601399.app650281;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app shell: start, consent and ads, the screens' base, the ringtone service, view and preference pieces. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    /**
     * Every value the application reports, in order: true when the count of started screens goes
     * from 0 to 1, false when it goes from 1 to 0.
     */
    private final List<Boolean> foreground = new ArrayList<>();

    @Before
    public void setUp() {
        Host.install();
        // The listener is a static field, so it would keep feeding this instance's list in later
        // tests unless tearDown clears it.
        MivorioApplication.foregroundListener = foreground::add;
    }

    @After
    public void tearDown() { MivorioApplication.foregroundListener = null; }

    private static MivorioApplication app() { return (MivorioApplication) Host.app(); }

    private static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        // setup() runs create, start, post-create and resume and makes the window visible;
        // Host.pump() is then called before any assertion.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        Host.pump();
        return controller;
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> cls) {
        // The launcher intent a home screen would send, with the class set explicitly.
        return open(cls, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(Host.app(), cls));
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly; contentEquals also
     * matches styled text, a view that is not a group ends the loop at once, and null means no
     * match.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    private static boolean hasBanner(Activity activity) {
        // A missing contentAdLayout makes findViewById return null, which find treats as no match,
        // so hasBanner is false.
        return find(activity.findViewById(R.id.contentAdLayout), "Ad") != null;
    }

    // Job 1: the start stores the defaults; only the 0->1 and 1->0 edges of the started-screen count are reported
    @Test
    public void startStoresDefaultsAndReportsOnlyTheEdgesOfTheStartedScreenCount() {
        // Started-screen count: first opens (1, true); second starts while first is only paused
        // (2); first stops (1), then second stops (0, false); first restarts (1, true); second is
        // destroyed while already stopped, and first stops (0, false).
        ActivityController<Audio175435> first = open(Audio175435.class);
        // Starting the first screen has already written the player type default.
        assertEquals("STREAM", PreferenceManager.getDefaultSharedPreferences(app()).getString(PodcastPreferences.PLAYER_TYPE, null));
        assertEquals(Arrays.asList(true), foreground);
        first.pause();
        ActivityController<Audio368855> second = open(Audio368855.class);
        first.stop();
        assertEquals(Arrays.asList(true), foreground);
        second.pause().stop();
        assertEquals(Arrays.asList(true, false), foreground);
        first.restart().resume();
        second.destroy();
        first.pause().stop();
        assertEquals(Arrays.asList(true, false, true, false), foreground);
    }

    // Job 2 (consent): the first screen shows the form once; the choice lands in adsPersonalized
    @Test
    public void consentFormShowsOnceAndAChoiceOfPersonalizedAdsIsKept() {
        open(Audio175435.class);
        Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        // The choice is made by clicking the button text inside the dialog's own window.
        find(form.getWindow().getDecorView(), "Personalized ads").performClick();
        assertFalse(form.isShowing());
        assertTrue(app().adsPersonalized);
        open(Audio368855.class);
        // The latest dialog is still the first one, so the second screen created no new form.
        assertEquals(form, ShadowDialog.getLatestDialog());
    }

    // Rule: every other outcome clears adsPersonalized: the other choice, and a form that may not be shown
    @Test
    public void nonPersonalizedChoiceClearsAdsPersonalized() {
        app().adsPersonalized = true;
        open(Audio175435.class);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Non-personalized ads").performClick();
        assertFalse(app().adsPersonalized);
    }

    @Test
    public void formOfAnUnderAgeUserIsNotShownAndAdsAreNotPersonalized() {
        // commit() writes synchronously, so the under-age flag is stored before the screen opens.
        app().getSharedPreferences("com.google.ads.consent", Context.MODE_PRIVATE).edit()
                .putBoolean("tagged_under_age_of_consent", true).commit();
        app().adsPersonalized = true;
        open(Audio175435.class);
        // getLatestDialog() is null: no dialog was created at all.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(app().adsPersonalized);
    }

    // Job 2 (ads): each screen shows the banner; updateAdsState turns it off and on for the screen that comes back
    @Test
    public void bannerFollowsTheAdsStateOnTheScreenThatComesBack() {
        ActivityController<Audio368855> first = open(Audio368855.class);
        assertTrue(hasBanner(first.get()));
        first.pause().stop();
        ActivityController<Audio175435> second = open(Audio175435.class);
        assertTrue(hasBanner(second.get()));
        // updateAdsState takes effect on the screen resumed afterwards: first comes back without a
        // banner, and after updateAdsState(false) a further stop and resume brings it back.
        MivorioApplication.updateAdsState(true);
        second.pause().stop();
        first.restart().resume();
        assertFalse(hasBanner(first.get()));
        MivorioApplication.updateAdsState(false);
        first.pause().stop().restart().resume();
        assertTrue(hasBanner(first.get()));
    }

    // Job 3: title on the toolbar, controls in the toolbar theme's colours, no up arrow without a parent
    @Test
    public void screenHasItsTitledToolbarThemedControlsAndNoUpArrow() {
        Audio175435 screen = open(Audio175435.class).get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Audio175435_activity_title), toolbar.getTitle().toString());
        assertNull(toolbar.getNavigationIcon());
        // SRC_IN keeps each icon's shape and replaces its colour: play in opaque white, the
        // shuffle indicator in white with a lower alpha.
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(0xb3ffffff, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    /** A screen on the base whose parent class names come with its intent. */
    public static class Probe extends MivorioActivity {
        /**
         * Records hook calls in order so a test can check what ran after onCreate.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * The entry is added after super.onCreate returns, so anything listed after "created" was
         * deferred by the base past onCreate.
         */
        @Override public void onCreate(Bundle state) { super.onCreate(state); calls.add("created"); }
        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        /**
         * Parent class names come from the "parents" extra, which probe() fills with real or
         * unknown class names.
         */
        @Override public String[] getParentClassNamesArray() { return getIntent().getStringArrayExtra("parents"); }
        @Override protected boolean isParentReachable() { return new ParentChecker().isReachable(this, "material"); }
        @Override protected void onToolbarSwatchReady(int background, int text) { calls.add(background + "," + text); }
        @Override public void onDelayedAdLoad() { super.onDelayedAdLoad(); calls.add("ad"); }
        @Override protected String getActivityTitleForAnalytics() { return "Probe"; }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean isToolbarEnabled() { return true; }
    }

    private static Probe probe(String... parents) {
        // Opens a Probe with the given parent class names as its "parents" extra.
        return open(Probe.class, new Intent(Host.app(), Probe.class).putExtra("parents", parents)).get();
    }

    // Rule: swatch (-1, -1) and the delayed ad load come once, after the screen's onCreate; the up arrow only with a parent
    @Test
    public void baseReportsSwatchAndAdOnceAfterCreateAndShowsUpArrowOnlyForAnExistingParent() {
        // A parent naming a real screen class gives the toolbar a navigation icon; a name with no
        // class behind it leaves the toolbar without one.
        Probe probe = probe(Audio175435.class.getName());
        assertEquals(Arrays.asList("created", "-1,-1", "ad"), probe.calls);
        assertNotNull(((Toolbar) probe.findViewById(R.id.toolbar)).getNavigationIcon());
        assertNull(((Toolbar) probe("com.example.NoScreen").findViewById(R.id.toolbar)).getNavigationIcon());
    }

    // Job 4: the screen's setAudioAsSound starts the service, which makes the track the notification sound
    @Test
    public void trackBecomesTheNotificationSound() throws Exception {
        // The service checks external storage, so it is mounted before the screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio368855 screen = open(Audio368855.class).get();
        // The receiver is registered before the service starts so its broadcast cannot be missed.
        List<Intent> results = listen();
        Uri expected = Uri.parse("content://media/external/audio/media/1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Bytes written to the expected media uri are captured in copy for comparison with the
        // asset.
        shadowOf(app().getContentResolver()).registerOutputStream(expected, copy);
        // setAudioAsSound is private to the screen, so reflection calls it with item index 0 and
        // the notification type.
        Method set = Audio368855.class.getDeclaredMethod("setAudioAsSound", int.class, int.class);
        set.setAccessible(true);
        set.invoke(screen, 0, RingtoneManager.TYPE_NOTIFICATION);
        Host.pump();
        assertEquals(SetRingtoneService.RINGTONE_SET, results.get(0).getAction());
        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(read(app().getAssets().open("audio/chime.ogg")), copy.toByteArray());
        ContentValues values = shadowOf(app().getContentResolver()).getInsertStatements().get(0).getContentValues();
        // The inserted row files the track under the notifications directory and flags it as a
        // notification sound.
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
    }

    // Rule: the service itself refuses a track without external storage and a live stream, with the reason
    @Test
    public void serviceReportsNoExternalStorageAndLiveStreamAsErrors() {
        Audio368855 screen = open(Audio368855.class).get();
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<Intent> results = listen();
        // Storage is removed only around the first request, so the second one is refused solely
        // for being a live stream.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        setSound((AudioItem) adapter.getItem(0), RingtoneManager.TYPE_RINGTONE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("Mivorio Live", ((AudioItem) adapter.getItem(3)).title);
        setSound((AudioItem) adapter.getItem(3), RingtoneManager.TYPE_ALARM);
        // Exactly two broadcasts, both ERROR, each message naming the sound type that was asked
        // for.
        assertEquals(2, results.size());
        assertEquals(SetRingtoneService.ERROR, results.get(0).getAction());
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.ringtone)),
                results.get(0).getStringExtra(SetRingtoneService.ERROR_MESSAGE));
        assertEquals(SetRingtoneService.ERROR, results.get(1).getAction());
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                results.get(1).getStringExtra(SetRingtoneService.ERROR_MESSAGE));
        // Neither default was changed by a refused request.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_ALARM));
    }

    // The intent the screens' setAudioAsSound / setDeviceSound build
    private static void setSound(AudioItem item, int type) {
        // Starts the service directly with the extras the screens put in, then pumps Host before
        // returning.
        Host.app().startService(new Intent(Host.app(), SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item).putExtra(SetRingtoneService.AUDIO_FOLDER, "audio")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type));
        Host.pump();
    }

    /** An AspectRatioImageView as XML inflation builds it, with 16 px padding and a 200x100 drawable. */
    private static AspectRatioImageView image(String adjust, String heightRatio, String parentId, String widthRatio) {
        // A null argument leaves that attribute out, so each test picks the branch it exercises;
        // the 200x100 drawable is 2:1 and the padding takes 32 px of each dimension.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (adjust != null)
            attrs.addAttribute(R.attr.adjust, adjust);
        if (heightRatio != null)
            attrs.addAttribute(R.attr.heightRatio, heightRatio);
        if (parentId != null)
            attrs.addAttribute(R.attr.parentId, parentId);
        if (widthRatio != null)
            attrs.addAttribute(R.attr.widthRatio, widthRatio);
        AspectRatioImageView view = new AspectRatioImageView(Host.app(), attrs.build());
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(200);
        picture.setIntrinsicHeight(100);
        view.setImageDrawable(picture);
        view.setPadding(16, 16, 16, 16);
        return view;
    }

    private static String size(View view, int width, int height) {
        // Both specs are EXACTLY, so the view is offered exactly width by height and reports what
        // it takes.
        view.measure(makeMeasureSpec(width, EXACTLY), makeMeasureSpec(height, EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    /** The named ancestor: 300 px wide by its layout, 500x200 as last measured; the view sits one level below it. */
    private static void ancestor(View view) {
        FrameLayout ancestor = new FrameLayout(Host.app());
        ancestor.setId(R.id.recycler);
        // The layout width of 300 differs from the measured width of 500, so the test can tell
        // which one the view reads.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout middle = new LinearLayout(Host.app());
        middle.addView(view);
        ancestor.addView(middle);
        // Measuring the ancestor records 500x200 as its last measured size.
        ancestor.measure(makeMeasureSpec(500, EXACTLY), makeMeasureSpec(200, EXACTLY));
    }

    // Job 5: with all four attributes the view fits its drawable into the space the named ancestor leaves
    @Test
    public void imageFitsItsDrawableIntoItsShareOfTheNamedAncestor() {
        AspectRatioImageView view = image("width|height", "0.5", "@id/recycler", "1");
        // The view sits in a LinearLayout below the ancestor, so the ancestor is found two levels
        // up.
        ancestor(view);
        // 300 x 1 by layout and 200 x 0.5 as measured, less padding: 268x68 fits the drawable at 136x68
        assertEquals("168x100", size(view, 400, 332));
    }

    // Rule: each measure branch (400x332 leaves 368x300 inside the padding)
    @Test
    public void imageMeasuresEachAdjustModeAndSkipsTheAncestorWhenItCannotCap() {
        // Both sides adjustable: 368x300 holds the 2:1 drawable at 368x184, plus padding 400x216.
        assertEquals("400x216", size(image("width|height", null, null, null), 400, 332));
        // At 400x132 only 100 px of height is inside, so height decides: 200x100, plus padding
        // 232x132.
        assertEquals("232x132", size(image("width|height", null, null, null), 400, 132));
        // Width only: the width stays 400 and the height follows from it (184+32 = 216) even
        // though the spec offered 132.
        assertEquals("400x216", size(image("width", null, null, null), 400, 132));
        // Height only: 300 px of height gives a 600 px wide drawable, so 632x332, wider than
        // offered.
        assertEquals("632x332", size(image("height", null, null, null), 400, 332));
        // Without an adjust attribute the view takes the exact spec.
        assertEquals("400x332", size(image(null, null, null, null), 400, 332));
        AspectRatioImageView blank = image("width|height", null, null, null);
        blank.setImageDrawable(new ColorDrawable(Color.RED));
        // A ColorDrawable has no intrinsic size, so the view keeps the spec as if it had nothing
        // to fit.
        assertEquals("400x332", size(blank, 400, 332));
        // ratios of 1 leave the ancestor out
        AspectRatioImageView uncapped = image("width|height", "1", "@id/recycler", "1");
        ancestor(uncapped);
        assertEquals("400x216", size(uncapped, 400, 332));
        // an ancestor id that no ancestor of a shown view has leaves the limits as they are
        AspectRatioImageView unmatched = image("width|height", "0.5", "@id/recycler", "0.5");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // In a plain activity no ancestor carries the recycler id, so the ratio caps never apply.
        host.setContentView(unmatched);
        assertEquals("400x216", size(unmatched, 400, 332));
    }

    // Job 5: an activity hosts the preferences fragment, which lists the preferences its host adds
    @Test
    public void preferencesFragmentIsHostedByAnActivity() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
        // commitNow() attaches the fragment synchronously, so it is added and has created its list
        // by the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isAdded());
        assertNotNull(fragment.getListView());
    }

    private static List<Intent> listen() {
        final List<Intent> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // Adding the default category lets the filter accept intents that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { results.add(intent); }
        }, filter);
        return results;
    }

    private static byte[] read(InputStream in) throws Exception {
        // Reads the stream to its end; the caller's stream is not closed here.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
