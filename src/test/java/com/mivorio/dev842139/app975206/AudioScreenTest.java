/*
 * Runs every test once for each screen class listed by screens(), with AudioScreenBase opening the
 * screen before each test and closing it after. Tests drive the screen through its buttons,
 * options menu and list rows, then check the AudioService held by the host and the texts the
 * screen shows. The media player shadow reports each track as 2000 ms long, so advancing the main
 * looper by fixed amounts moves playback to known times. Actions are followed by host.settle so
 * that service and screen callbacks finish before the assertions run.
 */
package com.mivorio.dev842139.app975206;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.Collection;

/** The jobs of each audio screen: the list, playback, its controls and menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest extends AudioScreenBase {
    /**
     * The name pattern labels each run with its screen class.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> parameters() {
        return screens();
    }

    public AudioScreenTest(Class<? extends Activity> screenClass) {
        super(screenClass);
    }

    private String title(int position) {
        // Titles come from the service's playlist, so the tests do not depend on which tracks each
        // screen lists.
        return service().getPlaylist().getItem(position).title;
    }

    @Test
    public void theListShowsTheTracksAndATapPlaysOne() throws Exception {
        // At least two tracks are needed, because several tests use row 1.
        assertTrue(list().getAdapter().getItemCount() > 1);
        tapRow(1);
        assertEquals(AudioService.PlayerState.Playing, service().getState());
        assertEquals(title(1), text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The state column shows the player state's name, which the adapter ranks above any cache
        // state.
        assertEquals("Playing", ((android.widget.TextView) row(1).findViewById(R.id.state)).getText().toString());
    }

    @Test
    public void playPauseNextPreviousAndStop() throws Exception {
        // Play with no track chosen starts the first one.
        click(R.id.play);
        assertEquals(title(0), service().getCurrentItem().title);
        click(R.id.next);
        assertEquals(title(1), service().getCurrentItem().title);
        click(R.id.prev);
        assertEquals(title(0), service().getCurrentItem().title);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service().getState());
        // Stop is an options menu item rather than a button, and it resets the elapsed time to
        // 0:00.
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aRowTappedWhilePausedPlaysThatRow() throws Exception {
        tapRow(0);
        click(R.id.pause);
        // Tapping another row while paused starts that row instead of resuming the paused track.
        tapRow(1);
        assertEquals(AudioService.PlayerState.Playing, service().getState());
        assertEquals(title(1), service().getCurrentItem().title);
        assertEquals(title(1), text(R.id.track_title));
    }

    @Test
    public void theSeekBarAndTimesFollowTheTrackAndTheElapsedTimeBlinksWhilePaused() throws Exception {
        tapRow(0);
        // 1100 ms into a 2000 ms track: the total is 2000/1000 = 2, shown as 0:02, and the elapsed
        // time is 1100/1000 = 1, shown as 0:01.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals("0:02", text(R.id.time_total));
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        // Calls the listener directly with fromUser true, as a drag to 1500 ms would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        ShadowLooper.idleMainLooper();
        assertEquals(1500, service().getPosition());

        click(R.id.pause);
        View elapsed = screen.findViewById(R.id.time_current);
        int before = elapsed.getVisibility();
        // After 500 ms paused, the elapsed time's visibility must differ from its earlier value;
        // resuming must leave it visible.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNotEquals(before, elapsed.getVisibility());
        click(R.id.play);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
    }

    @Test
    public void aTrackThatEndsIsFollowedByTheNextUnlessRepeatingIt() throws Exception {
        tapRow(0);
        // 2100 ms runs past the 2000 ms end, so completion moves playback to row 1.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        host.settle();
        assertEquals(title(1), service().getCurrentItem().title);
        // The indicator's first click turns on repeat of the current track, so after the next end,
        // row 1 plays again.
        click(R.id.indicator_repeat);
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        host.settle();
        assertEquals(title(1), service().getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptAcrossRestarts() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The menu's repeat-all replaces the indicator's choice; after the restart, both the menu
        // checks and the service's modes must show shuffle and repeat-all.
        menu(R.id.repeat_mode_all);
        restart();
        android.view.Menu options = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        tapRow(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    }

    @Test
    public void shareSendsTheTrackPlaying() throws Exception {
        tapRow(1);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, title(1)), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgainThroughItsManager() throws Exception {
        // Reads the array resource through reflection, using the name <Screen>_track_types; only
        // screens with a playlist-type track offer refresh.
        int types = R.array.class.getField(screenClass.getSimpleName() + "_track_types").getInt(null);
        boolean expandable = java.util.Arrays.asList(screen.getResources().getStringArray(types)).contains("playlist");
        assertEquals(expandable, shadowOf(screen).getOptionsMenu().findItem(R.id.refresh) != null);
        if (!expandable) {
            return;
        }
        int tracks = list().getAdapter().getItemCount();
        // The saved list is deleted first, so its file existing afterwards shows that refresh
        // wrote it again, with the track count unchanged.
        screen.deleteFile(screenClass.getSimpleName() + "_playlist.json");
        menu(R.id.refresh);
        assertEquals(tracks, list().getAdapter().getItemCount());
        assertTrue(screen.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json").exists());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() throws Exception {
        controller.pause().stop().destroy();
        // The extra is added to the launcher's intent and names track index 1.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals(AudioService.PlayerState.Playing, service().getState());
        assertEquals(title(1), service().getCurrentItem().title);
    }

    @Test
    public void aPlaybackErrorIsShownAsTheTitle() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaInfo info = new MediaInfo(2000, 0);
            // Schedules a player error 500 ms into the track; idling the looper for 600 ms runs
            // past it.
            info.scheduleErrorAtOffset(500, 1, 0);
            return info;
        });
        tapRow(0);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        host.settle();
        assertEquals(screen.getString(R.string.error_playing_track, title(0)), text(R.id.track_title));
    }

    @Test
    public void theControlsTakeTheToolbarColours() {
        View controls = screen.findViewById(R.id.music_controls);
        // The background must equal the theme's colorPrimary, and the title colour must equal
        // textColorPrimary resolved in the theme that toolbar_theme names.
        int toolbarColor = ThemeUtils.getColor(screen, R.attr.colorPrimary);
        assertEquals(toolbarColor, ((ColorDrawable) controls.getBackground()).getColor());
        int foreground = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(screen, ThemeUtils.resolveAttr(screen, R.attr.toolbar_theme)));
        assertEquals(foreground, ((android.widget.TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
    }
}
