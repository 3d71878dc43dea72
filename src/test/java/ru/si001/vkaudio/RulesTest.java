/*
 * Checks the rules that MainActivity's jobs rest on, mostly by calling ListAudioLoader directly
 * after start(). These are duration formatting, where next and previous end with and without
 * shuffle, when playMusic resumes, and which indexes it takes. The play helper asserts that
 * playMusic accepted the index and idles the main looper so the track is prepared and playing.
 */
package ru.si001.vkaudio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest extends AppTestBase {

    @Test
    public void durationIsMinutesAndSecondsWithHoursWhenThereAreAny() {
        // Without hours the minutes are unpadded, e.g. 59 becomes "0:59" and 600 becomes "10:00".
        assertEquals("0:59", ListLineAdapter.durationToString(59));
        assertEquals("10:00", ListLineAdapter.durationToString(600));
        // With hours the minutes are unpadded too, so 3600 gives "1:0:00".
        assertEquals("1:0:00", ListLineAdapter.durationToString(3600));
        assertEquals("1:2:05", ListLineAdapter.durationToString(3725));
    }

    @Test
    public void nextAndPrevStopAtTheEndsUnlessShuffled() {
        ListAudioLoader loader = start().trackListLoader;
        play(loader, 3);
        // Next after the last track, index 3, stops playback and sets the current index to -1;
        // Prev before the first does the same.
        loader.playNext();
        assertFalse(player().isPlaying());
        assertEquals(-1, loader.getCurrentPlayed());

        play(loader, 0);
        loader.playPrev();
        assertFalse(player().isPlaying());
        assertEquals(-1, loader.getCurrentPlayed());

        loader.setShuffle(true);
        play(loader, 3);
        // With shuffle, Next from the last and Prev from the first still play a track within 0 to
        // 3.
        loader.playNext();
        shadowOf(getMainLooper()).idle();
        assertTrue(player().isPlaying());
        assertTrue(loader.getCurrentPlayed() >= 0 && loader.getCurrentPlayed() < TRACKS.length);

        play(loader, 0);
        loader.playPrev();
        shadowOf(getMainLooper()).idle();
        assertTrue(player().isPlaying());
        assertTrue(loader.getCurrentPlayed() >= 0 && loader.getCurrentPlayed() < TRACKS.length);
    }

    @Test
    public void playMusicResumesOnlyThePausedTrackChosenAgain() {
        ListAudioLoader loader = start().trackListLoader;
        play(loader, 1);
        idleFor(10);
        // Track 1 is paused at about 10 seconds, but choosing track 2 starts it near 0.
        loader.stopMusic();
        play(loader, 2);
        assertTrue(playing(2));
        assertTrue(player().getCurrentPosition() < 1000);

        loader.stopMusic();
        // Track 1 starts near 0 again, since the track paused last was 2.
        play(loader, 1);
        assertTrue(playing(1));
        assertTrue(player().getCurrentPosition() < 1000);
    }

    @Test
    public void playMusicRefusesAnIndexOutsideTheList() {
        ListAudioLoader loader = start().trackListLoader;
        play(loader, 1);
        // Indexes 4 and -1 return false and leave track 1 playing.
        assertFalse(loader.playMusic(TRACKS.length));
        assertFalse(loader.playMusic(-1));
        assertEquals(1, loader.getCurrentPlayed());
        assertTrue(playing(1));
    }

    private void play(ListAudioLoader loader, int track) {
        assertTrue(loader.playMusic(track));
        shadowOf(getMainLooper()).idle();
    }
}
