/*
 * Runs the track info dialog scenarios once for each audio screen class. Stream tests start a JDK
 * HttpServer on a free loopback port that answers /7.html with a given body, and they put a /live
 * URL on that server into the row. Asset tests register tags with Robolectric's metadata retriever
 * shadow. The text helper maps hidden views to null, so the assertions check which fields the
 * dialog shows as well as their contents, and stopServer shuts down any server a test started.
 */
package com.mivorio.dev842139.app975206;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

/** The track info dialog of each audio screen, for streams and for tagged and untagged files. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest extends AudioScreenBase {
    /**
     * Set only by streamAnswering; stopServer relies on null to tell whether a server was started.
     */
    private HttpServer server;

    @Parameters(name = "{0}")
    public static Collection<Object[]> parameters() {
        return screens();
    }

    public TrackInfoTest(Class<? extends Activity> screenClass) {
        super(screenClass);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A stream server on loopback whose status page answers with the body given. */
    private String streamAnswering(String statusPage) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress; the server
        // listens only on loopback.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html is answered, while the returned URL points at /live on the same host and
        // port, so the status fields asserted below can only come from this path.
        server.createContext("/7.html", exchange -> {
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            // Sending the exact body length as the content length, then closing the body stream,
            // completes each exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/live";
    }

    /** Chooses "track info" on the row and returns the dialog that shows it. */
    private Dialog trackInfo(int position) throws Exception {
        choose(position, 6);
        // Letting queued work finish before reading the latest dialog ties the dialog to this
        // choice.
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null for a view that is GONE or INVISIBLE, so a hidden field is told apart from
        // an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void aLiveStreamShowsItsServersStatus() throws Exception {
        // By the assertions below, fields 3 and 2 fill the listeners line, 128 fills the bitrate
        // and Night Song is appended to the row title after a blank line.
        String live = streamAnswering("<html><body>3,1,9,100,2,128,Night Song</body></html>");
        reopenWith(new String[]{live}, new String[]{"Radio"}, new String[]{"stream"});
        Dialog dialog = trackInfo(0);
        // The expected title puts the platform line separator twice between row title and song.
        String newline = System.getProperty("line.separator");
        assertEquals("Radio" + newline + newline + "Night Song", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.contains(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 3, 2)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aStreamWhoseServerAnswersWithAnotherPageShowsItsOwnFieldsAndKeepsThePage() throws Exception {
        String page = "<html><body>Welcome</body></html>";
        String live = streamAnswering(page);
        reopenWith(new String[]{live}, new String[]{"Radio"}, new String[]{"stream"});
        Dialog dialog = trackInfo(0);
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals("Radio", text(dialog, R.id.description_text));
        // getDeclaredField looks only at screenClass itself and get runs without setAccessible, so
        // each screen class must declare lastBadHtml with access from this package; it holds the
        // page that was not read as status.
        assertEquals(page, screenClass.getDeclaredField("lastBadHtml").get(screen));
    }

    @Test
    public void anAssetTracksTagsFillArtistAlbumAndYear() throws Exception {
        reopenWith(new String[]{"track1.wav"}, new String[]{"Tone A"}, new String[]{"asset"});
        AssetFileDescriptor fd = screen.getAssets().openFd("Audio534383/playlist_0/track1.wav");
        // The shadow matches metadata by descriptor, start offset and length, so this triple must
        // equal the source the screen hands the retriever; tags are added after reopenWith and
        // before the dialog opens.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Dialog dialog = trackInfo(0);
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2001", text(dialog, R.id.year_text));
    }

    @Test
    public void aTrackWithoutTagsShowsTitleAndDescriptionOnly() throws Exception {
        // No metadata is registered for track2, so every tag field and the status field stay
        // hidden.
        reopenWith(new String[]{"track2.wav"}, new String[]{"Tone C"}, new String[]{"asset"});
        Dialog dialog = trackInfo(0);
        assertEquals("Tone C", text(dialog, R.id.title_text));
        assertEquals("Tone C", text(dialog, R.id.description_text));
        assertEquals(null, text(dialog, R.id.artist_text));
        assertEquals(null, text(dialog, R.id.album_text));
        assertEquals(null, text(dialog, R.id.year_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }
}
