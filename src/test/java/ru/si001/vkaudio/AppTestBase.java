/*
 * Runs MainActivity under Robolectric against a VK answer that each test writes into a temporary
 * folder. Before each test, answerWithTracks writes the four TRACKS as an audio.get answer, points
 * vk.api at that folder and registers every track URL with ShadowMediaPlayer so that playback
 * lasts that long. A test may overwrite the answer with answer() and must do so before start().
 * The main looper is paused, so the helpers idle it or move its clock forward, and they read rows,
 * texts, background resources and player state.
 */
package ru.si001.vkaudio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests share: a VK answer that they write, the phone's media player, and MainActivity started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PendingResultShadow.class)
public abstract class AppTestBase {
    // artist, title, duration in seconds
    static final String[][] TRACKS = {
            {"Alpha Band", "Morning", "185"},
            {"Beta", "Noon", "59"},
            {"Gamma", "Night ALPHA", "3725"},
            {"Delta", "Evening", "240"}};

    /**
     * A fresh folder for each test, so one test's answer file never reaches another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by start(); tests that rebuild or recreate the activity replace both fields themselves.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * One distinct URL per index, used both in the JSON and in the media registration, so
     * playing() can match the player's data source to a track.
     */
    static String url(int track) {
        return "http://localhost/track" + track + ".mp3";
    }

    /**
     * Artist and title are inserted without escaping, so TRACKS values must not contain a quote or
     * a backslash.
     */
    @Before
    public void answerWithTracks() throws IOException {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < TRACKS.length; i++) {
            items.append(i > 0 ? "," : "").append("{\"artist\":\"").append(TRACKS[i][0]).append("\",\"title\":\"")
                    .append(TRACKS[i][1]).append("\",\"duration\":").append(TRACKS[i][2])
                    .append(",\"url\":\"").append(url(i)).append("\"}");
            // The duration goes in milliseconds, e.g. "185" becomes 185000, with no preparation
            // delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(i)),
                    new ShadowMediaPlayer.MediaInfo(Integer.parseInt(TRACKS[i][2]) * 1000, 0));
        }
        // Only the items array is read from this answer; count is there to match VK's shape.
        answer("{\"response\":{\"count\":" + TRACKS.length + ",\"items\":[" + items + "]}}");
        // File.toURI ends an existing directory with a slash, so the base followed by "audio.get"
        // names the file that answer() writes.
        System.setProperty("vk.api", folder.getRoot().toURI().toString());
    }

    /**
     * The file is reopened at each request, so a new answer only affects loads that start after it
     * is written.
     */
    void answer(String json) throws IOException {
        try (FileWriter w = new FileWriter(new File(folder.getRoot(), "audio.get"))) {
            w.write(json);
        }
    }

    /** Starts MainActivity and waits until the loader has delivered or VK's error shows. */
    MainActivity start() {
        // Clears toasts left by an earlier start in the same test, which would otherwise end the
        // wait at once.
        ShadowToast.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The loader answers on another thread, so either an adapter or an error toast ends the
        // wait.
        waitFor(() -> list().getAdapter() != null || ShadowToast.getTextOfLatestToast() != null);
        return activity;
    }

    void waitFor(BooleanSupplier condition) {
        // At most 250 rounds of 20 ms, about five seconds. The sleep lets the request thread run,
        // and idle runs what it posted to the main looper.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    void idleFor(int seconds) {
        // Moves the paused looper's clock forward and runs the tasks that fall due. This is how
        // playback advances: idleFor(10) puts the player about 10000 ms further on.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    void click(int viewId) {
        activity.findViewById(viewId).performClick();
        // Runs the work the click posted, so assertions see its result.
        shadowOf(getMainLooper()).idle();
    }

    /** Back from the player, until the list screen shows its rows again. */
    void back() {
        activity.onBackPressed();
        // Waits for as many rows as TRACKS, so it only fits an unfiltered list.
        waitFor(() -> list() != null && list().getChildCount() == TRACKS.length);
    }

    ListView list() {
        return (ListView) activity.findViewById(R.id.listViewAudio);
    }

    View row(int position) {
        return list().getChildAt(position);
    }

    String text(int viewId) {
        return text(activity.getWindow().getDecorView(), viewId);
    }

    String text(View parent, int viewId) {
        return ((TextView) parent.findViewById(viewId)).getText().toString();
    }

    static int resId(View v) {
        Drawable d = v.getBackground();
        // Gives 0 for a view without a background, otherwise the resource the drawable was loaded
        // from.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    /**
     * A row counts as marked only when both its background and its button's pause icon show it.
     */
    boolean marked(int position) {
        return resId(row(position)) == R.color.selected_line
                && resId(row(position).findViewById(R.id.playstop_button)) == android.R.drawable.ic_media_pause;
    }

    MediaPlayer player() {
        return activity.trackListLoader.getMediaPlayer();
    }

    boolean playing(int track) {
        // Also checks the data source, so a different track playing gives false.
        return player().isPlaying() && DataSource.toDataSource(url(track)).equals(shadowOf(player()).getDataSource());
    }
}
