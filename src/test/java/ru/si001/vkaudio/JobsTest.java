/*
 * Checks each of MainActivity's jobs against the four-track answer: the list screen, VK errors,
 * filtering, playing from a row or the player screen, shuffle, moving on at the end of a track,
 * and releasing the player. Every test begins with start() and then clicks rows or buttons. It
 * then idles or advances the main looper, so that loading, preparation and playback progress
 * happen before the asserts. Several tests rebuild the activity, by saved state, recreate, or
 * destroy followed by a new start, to check what survives.
 */
package ru.si001.vkaudio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** One test for each job of MainActivity. */
public class JobsTest extends AppTestBase {

    @Test
    public void startOpensTheListScreen() {
        start();
        assertNotNull(activity.findViewById(R.id.textViewFilter));
        assertNotNull(activity.findViewById(R.id.button_filter_clear));
        assertEquals(R.drawable.btn_shuffle, resId(activity.findViewById(R.id.button_play_shuffle)));
        // The player's play button is not part of the list screen.
        assertNull(activity.findViewById(R.id.button_Play));

        // made again from its saved state, as after a process restart: one list screen
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        activity = controller.get();
        // Exactly one child means the restored activity did not add a second list screen.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.main_content)).getChildCount());
    }

    @Test
    public void listShowsARowPerTrack() {
        start();
        assertEquals(TRACKS.length, list().getChildCount());
        assertEquals("Alpha Band", text(row(0), R.id.artist));
        assertEquals("Morning", text(row(0), R.id.title));
        // 185 seconds is 3 minutes 5 seconds.
        assertEquals("3:05", text(row(0), R.id.duration));
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds; only seconds are padded.
        assertEquals("1:2:05", text(row(2), R.id.duration));
        assertEquals(android.R.drawable.ic_media_play, resId(row(0).findViewById(R.id.playstop_button)));
    }

    @Test
    public void vkErrorShowsItsMessageAndNoRows() throws Exception {
        // The toast text comes from error_msg, and the list stays empty.
        answer("{\"error\":{\"error_code\":5,\"error_msg\":\"User authorization failed\"}}");
        start();
        assertEquals("User authorization failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list().getCount());
        assertNotNull(activity.findViewById(R.id.textViewFilter));

        // VK is asked again at the next load, and now its tracks show
        answerWithTracks();
        // The clear button starts a load, which now reads the rewritten answer.
        click(R.id.button_filter_clear);
        waitFor(() -> list().getCount() == TRACKS.length);
    }

    @Test
    public void filterKeepsMatchingTracksWithoutAskingVkAgain() throws Exception {
        start();
        // Any request made from now on would show the toast "asked again", and the assertNull
        // after clearing checks that none appeared.
        answer("{\"error\":{\"error_msg\":\"asked again\"}}");
        ((EditText) activity.findViewById(R.id.textViewFilter)).setText("alpha");
        // Matching ignores case and looks at artist and title, so "alpha" keeps tracks 0 and 2.
        waitFor(() -> list().getCount() == 2);
        assertEquals("Alpha Band", text(row(0), R.id.artist));
        // The second filtered row is track 2 of the full list, as the next line checks.
        assertEquals("Night ALPHA", text(row(1), R.id.title));
        // each row keeps its position in the full list
        assertEquals(2, activity.trackListLoader.getFilteredData().get(1).get(ListAudioLoader.ATTRIBUTE_INDEX));

        click(R.id.button_filter_clear);
        waitFor(() -> list().getCount() == TRACKS.length);
        assertEquals("", ((EditText) activity.findViewById(R.id.textViewFilter)).getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowButtonPlaysPausesSwitchesAndResumes() {
        start();
        // Ten seconds of clock put track 1 at about 10000 ms for the resume check.
        row(1).findViewById(R.id.playstop_button).performClick();
        idleFor(10);
        assertTrue(playing(1));
        assertTrue(marked(1));

        // The button of the playing row pauses it and removes the mark.
        row(1).findViewById(R.id.playstop_button).performClick();
        assertFalse(player().isPlaying());
        assertFalse(marked(1));

        // The same track resumes from where it paused, not from 0.
        row(1).findViewById(R.id.playstop_button).performClick();
        assertTrue(playing(1));
        assertTrue(player().getCurrentPosition() >= 10000);
        assertTrue(marked(1));

        // Another row's button switches the track and moves the mark; idle lets the new track's
        // preparation finish.
        row(3).findViewById(R.id.playstop_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(playing(3));
        assertTrue(marked(3));
        assertFalse(marked(1));
    }

    @Test
    public void rowTapPlaysAndOpensThePlayer() {
        start();
        // A row tap both plays the track and opens the player screen filled from that track.
        row(2).performClick();
        idleFor(5);
        assertTrue(playing(2));
        assertEquals("Gamma", text(R.id.tv_artist));
        assertEquals("Night ALPHA", text(R.id.tv_title));
        assertEquals("1:2:05", text(R.id.tv_duration));

        // made again after a configuration change: still the player, the track going on
        List<?> shown = activity.trackListLoader.getFilteredData();
        controller.recreate();
        activity = controller.get();
        // A new list object shows that the recreated activity has loaded the tracks again.
        waitFor(() -> activity.trackListLoader.getFilteredData() != shown);
        // the reloaded list reaches the main thread while the player shows
        ((ShadowPausedLooper) shadowOf(getMainLooper())).poll(1000);
        shadowOf(getMainLooper()).idle();
        assertEquals("Night ALPHA", text(R.id.tv_title));
        assertTrue(playing(2));

        back();
        // The row of the track still playing is marked after returning.
        assertTrue(marked(2));

        // the playing row, tapped again, keeps going
        row(2).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(playing(2));
        // A position of at least 5000 ms shows the track went on instead of restarting.
        assertTrue(player().getCurrentPosition() >= 5000);
    }

    @Test
    public void playerButtonsPauseResumeAndMoveAlongTheList() {
        start();
        row(1).performClick();
        idleFor(10);
        // On the player screen this button pauses, and its icon turns to play.
        click(R.id.button_Play);
        assertFalse(player().isPlaying());
        assertEquals(android.R.drawable.ic_media_play, resId(activity.findViewById(R.id.button_Play)));
        click(R.id.button_Play);
        assertTrue(playing(1));
        assertTrue(player().getCurrentPosition() >= 10000);

        // Next moves from track 1 to 2, and two Prevs bring it to 0.
        click(R.id.button_Next);
        assertTrue(playing(2));
        assertEquals("Night ALPHA", text(R.id.tv_title));
        click(R.id.button_Prev);
        click(R.id.button_Prev);
        assertTrue(playing(0));
        assertEquals("Morning", text(R.id.tv_title));
    }

    @Test
    public void shuffleTogglesAndIsRestoredAtTheNextStart() {
        start();
        click(R.id.button_play_shuffle);
        assertEquals(activity.getString(R.string.shuffle_on), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_shuffle_on, resId(activity.findViewById(R.id.button_play_shuffle)));
        assertTrue(activity.trackListLoader.isShuffle());
        // The activity is destroyed before the next start, so the shuffle flag checked next
        // outlives it.
        controller.pause().stop().destroy();

        start();
        assertTrue(activity.trackListLoader.isShuffle());
        assertEquals(R.drawable.btn_shuffle_on, resId(activity.findViewById(R.id.button_play_shuffle)));
        // After a row tap the shuffle button still turns shuffle off.
        row(0).performClick();
        shadowOf(getMainLooper()).idle();
        click(R.id.button_play_shuffle);
        assertEquals(activity.getString(R.string.shuffle_off), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_shuffle, resId(activity.findViewById(R.id.button_play_shuffle)));
        assertFalse(activity.trackListLoader.isShuffle());
    }

    @Test
    public void endOfATrackPlaysTheNextAndTheScreenFollows() {
        start();
        row(1).performClick();
        // Track 1 lasts 59 seconds, so 60 seconds pass its end and track 2 starts, with the player
        // screen following.
        idleFor(60);
        assertTrue(playing(2));
        assertEquals("Night ALPHA", text(R.id.tv_title));

        back();
        // Track 2 lasts 3725 seconds; at its end track 3 plays and the mark moves in the list.
        idleFor(3725);
        assertTrue(playing(3));
        assertTrue(marked(3));
        assertFalse(marked(2));

        // Track 3 is the last, and without shuffle nothing follows, so playback stops and no row
        // is marked.
        idleFor(240);
        assertFalse(player().isPlaying());
        assertFalse(marked(3));
    }

    @Test
    public void destroyStopsAndReleasesThePlayer() {
        start();
        row(0).performClick();
        shadowOf(getMainLooper()).idle();
        MediaPlayer player = player();
        assertTrue(player.isPlaying());
        controller.pause().stop().destroy();
        // The END state means the player was released, not only stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
