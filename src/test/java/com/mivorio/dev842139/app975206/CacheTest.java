package com.mivorio.dev842139.app975206;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;

/** Downloading tracks into the audio cache from each screen, and the cache map kept on file. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheTest extends AudioScreenBase {
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int DELETE = 19;
    private static final byte[] AUDIO = new byte[50000];

    private HttpServer server;
    private String track;
    private final CountDownLatch requested = new CountDownLatch(1);
    private CountDownLatch release = new CountDownLatch(0);

    @Parameters(name = "{0}")
    public static Collection<Object[]> parameters() {
        return screens();
    }

    public CacheTest(Class<? extends Activity> screenClass) {
        super(screenClass);
    }

    @Before
    public void remoteTrack() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 1000);
                out.flush();
                requested.countDown();
                release.await();
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        track = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/song.mp3";
        reopenWith(new String[]{track}, new String[]{"Song"}, new String[]{"remote"});
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private String rowState() {
        return ((TextView) row(0).findViewById(R.id.state)).getText().toString();
    }

    @Test
    public void downloadKeepsTheFileMarksTheRowAndSavesTheMapForTheNextService() throws Exception {
        choose(0, DOWNLOAD);
        assertTrue(cache().isDownloaded(track));
        File file = new File(cache().getPath(track));
        assertEquals(AUDIO.length, file.length());
        assertTrue(cache().download(track));
        assertTrue(shadowOf(cache()).isForegroundStopped());
        restart();
        assertEquals(screen.getString(R.string.row_downloaded), rowState());

        AudioCacheService.registerCache("audio_cache.dat", null);
        ServiceController<AudioCacheService> nextService = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService next = nextService.get();
        next.setCurrentFile("audio_cache.dat");
        host.settle();
        assertTrue(next.isDownloaded(track));
        assertEquals(file.getPath(), next.getPath(track));
        nextService.destroy();
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        choose(0, DOWNLOAD_AND_PLAY);
        assertTrue(cache().isDownloaded(track));
        assertEquals(AudioService.PlayerState.Playing, service().getState());
        assertEquals(track, service().getCurrentItem().uri);
        assertFalse(service().isStreaming());
    }

    @Test
    public void cancelDownloadStopsItAndCountsNoFileAsDownloaded() throws Exception {
        release = new CountDownLatch(1);
        select(0, DOWNLOAD);
        host.deliver();
        requested.await();
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.State.DOWNLOADING, cache().getCacheItem(track).state);
        choose(0, CANCEL_DOWNLOAD);
        release.countDown();
        host.settle();
        assertEquals(CacheItem.State.CANCELLED, cache().getCacheItem(track).state);
        assertFalse(cache().isDownloaded(track));

        // A cancel with no extras, meant for any download, reaches the downloader's queue too.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(Robolectric.buildIntentService(FileDownloader.class).create().get(),
                new Intent(FileDownloader.ACTION_CANCEL));
    }

    @Test
    public void deleteRemovesTheFileAndTheMark() throws Exception {
        choose(0, DOWNLOAD);
        File file = new File(cache().getPath(track));
        assertTrue(file.exists());
        choose(0, DELETE);
        assertFalse(file.exists());
        assertFalse(cache().isDownloaded(track));
    }

    @Test
    public void aScreensOldCacheFileIsMergedIntoTheCurrentOne() throws Exception {
        controller.pause().stop().destroy();
        host.settle();
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        File kept = new File(old.getDirectory(), "old.mp3");
        kept.getParentFile().mkdirs();
        kept.createNewFile();
        old.setPath("http://example.org/old.mp3", kept.getPath());
        old.setDownloaded("http://example.org/old.mp3", true);
        String oldFile = screenClass.getSimpleName() + "_cache.dat";
        old.write(screen, oldFile);
        // As installed over an app that left the file: it was never looked for.
        screen.getSharedPreferences("AudioCacheService", 0).edit().clear().commit();
        open(null);
        assertTrue(cache().isDownloaded("http://example.org/old.mp3"));
        assertEquals(kept.getPath(), cache().getPath("http://example.org/old.mp3"));
        assertFalse(screen.getFileStreamPath(oldFile).exists());
    }
}
