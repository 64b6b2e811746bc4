package com.mivorio.dev842139.app975206;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds four asset tracks in the given modes, starting at the first one, so each test begins
     * at index 0.
     */
    private static Playlist list(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        String[] files = {"a.mp3", "b.mp3", "c.mp3", "d.mp3"};
        String[] types = {"asset", "asset", "asset", "asset"};
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Screen/playlist_0")
                .addTracks(files, files, files, types);
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(0);
        return playlist;
    }

    @Test
    public void sequentialAdvanceAndPreviousObeyTheRepeatMode() {
        Playlist off = list(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // With repeat off, going back from the first track stays on it instead of wrapping.
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        assertTrue(off.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, off.getCurrentIndex());
        off.setCurrentIndex(3);
        // At the last track with repeat off, even a manual advance fails and leaves the index on
        // 3.
        assertFalse(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, off.getCurrentIndex());

        Playlist one = list(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        // ONE_TRACK replays the same track only when it completes; a manual advance still moves
        // on.
        assertTrue(one.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, one.getCurrentIndex());

        Playlist all = list(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        // ALL_TRACKS wraps both ways: back from 0 lands on 3, and completing 3 lands on 0.
        all.previous();
        assertEquals(3, all.getCurrentIndex());
        assertTrue(all.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOneAndPreviousRetracesIt() {
        Playlist playlist = list(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        playlist.setCurrentIndex(2);
        // Shuffling after choosing index 2 makes that track the first of the shuffled order, so
        // the next three advances visit the other three once each.
        playlist.shuffle();
        int[] visited = new int[4];
        Set<Integer> seen = new HashSet<>();
        visited[0] = 2;
        seen.add(2);
        for (int i = 1; i < 4; i++) {
            assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
            visited[i] = playlist.getCurrentIndex();
            seen.add(visited[i]);
        }
        assertEquals(4, seen.size());
        // Once every shuffled track is played, repeat off ends the list.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        playlist.previous();
        // Going back follows the shuffled order, reaching the third track visited rather than the
        // index below the current one.
        assertEquals(visited[2], playlist.getCurrentIndex());

        // With ALL_TRACKS, completing the last shuffled track wraps to the first one in the
        // shuffled order, which is 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(visited[3]);
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void anAudioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("Title", "Description", "https://example.org/a.mp3", AudioItem.Source.REMOTE);
        item.album = "Album";
        item.artist = "Artist";
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        // The unparcelled copy does not equal the original, so the comparison goes through
        // matches() and the fields.
        assertNotEquals(item, copy);
        assertTrue(copy.matches(item));
        assertEquals("Title|Description|Album|Artist|2001", copy.title + "|" + copy.description + "|" + copy.album + "|" + copy.artist + "|" + copy.year);
    }
}
