/*
 * Exercises AudioCacheService under Robolectric. server.url builds request URIs on a SongServer
 * made for each test, AndroidHost delivers started intents and bind replies, and a Broadcasts
 * recorder collects the cache's local broadcasts in order. A typical test calls the service
 * directly or starts it with an intent, drives the host, then checks the cache's state, the files
 * on disk and the last broadcast. As the new-process step in aSavedCacheLoadsBackInANewService
 * shows, registering a name with null stands for a process with no map of that file in memory,
 * which setUp does for every file name used here.
 */
package com.valdedex.bestsongnissasabyan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The same key as FileDownloader's FROM_URI extra; the cache's broadcasts carry it too, as the
     * DELETED check shows.
     */
    private static final String FROM_URI = "com.valdedex.bestsongnissasabyan.extra.FROM_URI";

    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private SongServer server;
    private AudioCacheService cache;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        for (String name : new String[]{"songs.cache", "extra.cache", "a.cache", "b.cache", "one.cache", "two.cache"})
            AudioCacheService.registerCache(name, null);
        // Built before the service is taken, since its constructor creates every manifest service
        // and resets LocalBroadcastManager.
        host = new AndroidHost();
        server = new SongServer(0);
        // The same instance that AndroidHost delivers started intents to and that binds return.
        cache = host.service(AudioCacheService.class);
        // Registered after the host's reset of LocalBroadcastManager, so it listens on the
        // instance the service uses; it records these seven actions only.
        broadcasts = new Broadcasts(AudioCacheService.BROADCAST_ACTION_DOWNLOADING, AudioCacheService.BROADCAST_ACTION_DOWNLOADED,
                AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ACTION_DELETED,
                AudioCacheService.BROADCAST_ACTION_ERROR, AudioCacheService.BROADCAST_ACTION_LOADED,
                AudioCacheService.BROADCAST_ACTION_SAVED);
    }

    @After
    public void tearDown() {
        // Closed after each test so the next one starts a new server.
        server.close();
    }

    /**
     * An explicit intent, which AndroidHost can route to the service by its component.
     */
    private Intent action(String action, String uri) {
        return new Intent(action, null, app, AudioCacheService.class).putExtra(FROM_URI, uri);
    }

    /**
     * Requires that download accepts the request and that one idle pass leaves the URI cached;
     * returns the URI for later checks.
     */
    private String downloaded(String name) throws Exception {
        String uri = server.url(name);
        assertTrue(cache.download(uri));
        host.idle();
        assertTrue(cache.isCached(uri));
        return uri;
    }

    private static AudioCacheMap mapWith(String uri, String path) {
        // A default-capacity map with one entry whose path and flag are set, with no file on disk
        // behind it.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        map.setItemPath(uri, path);
        map.setItemFlag(uri, true);
        return map;
    }

    @Test
    public void downloadCachesTheFileOnce() throws Exception {
        // Goes through startService and AndroidHost rather than calling download directly.
        app.startService(action(AudioCacheService.ACTION_DOWNLOAD, server.url("song1.wav")));
        host.idle();
        String uri = server.url("song1.wav");
        assertTrue(cache.isCached(uri));
        File file = new File(cache.getItemPath(uri));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        // Equal, byte for byte, to stubs/song1.wav.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/song1.wav")), Files.readAllBytes(file.toPath()));
        assertEquals(file.getName(), cache.getItemName(uri));
        // Exactly these two broadcasts, in this order.
        assertEquals(Arrays.asList(AudioCacheService.BROADCAST_ACTION_DOWNLOADING, AudioCacheService.BROADCAST_ACTION_DOWNLOADED),
                broadcasts.actions());

        // A second download of a cached URI is accepted but fetches nothing, and the item goes
        // back to READY.
        assertTrue(cache.download(uri));
        host.idle();
        assertEquals(AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE, broadcasts.last().getAction());
        assertEquals(CacheItem.Status.READY, cache.getItem(uri).status);
        // nothing to download: no download notification is left
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsAnErrorAndKeepsNothing() throws Exception {
        // page.html gives an HTML answer, and the download fails instead of caching the page.
        String uri = server.url("page.html");
        cache.download(uri);
        host.idle();
        assertEquals(AudioCacheService.BROADCAST_ACTION_ERROR, broadcasts.last().getAction());
        assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
        assertFalse(cache.isCached(uri));
        // The item still has a path after the error, and nothing exists at it.
        assertFalse(new File(cache.getItemPath(uri)).exists());
    }

    @Test
    public void cancelStopsADownloadUnderWay() throws Exception {
        String uri = server.url("slow.wav");
        cache.download(uri);
        // Only the main thread is driven here, until bytes have reached the file, so the cancel
        // arrives in the middle of the transfer.
        host.runUntil(() -> cache.getItem(uri).status == CacheItem.Status.DOWNLOADING
                && new File(cache.getItemPath(uri)).length() > 0);
        // Sent while the worker is still reading slow.wav.
        cache.cancelDownload(uri);
        host.idle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
        assertFalse(new File(cache.getItemPath(uri)).exists());
        // A cancelled URI is no longer pending.
        assertFalse(cache.isPending(uri));
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItem() throws Exception {
        String uri = downloaded("song1.wav");
        File file = new File(cache.getItemPath(uri));
        app.startService(action(AudioCacheService.ACTION_DELETE, uri));
        // Waits for the DELETED broadcast by polling, instead of idling everything.
        host.runUntil(() -> AudioCacheService.BROADCAST_ACTION_DELETED.equals(broadcasts.last().getAction()));
        assertFalse(file.exists());
        assertTrue(cache.isTracked(uri));
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void aSavedCacheLoadsBackInANewService() throws Exception {
        // A current file is chosen first, so the download has a cache file to be saved into.
        cache.changeCurrentFile("songs.cache");
        host.idle();
        String uri = downloaded("song1.wav");
        // the last download to end saves a changed cache; a save only if changed then does nothing
        assertEquals(AudioCacheService.BROADCAST_ACTION_SAVED, broadcasts.last().getAction());
        // The count before the conditional save; since the cache has not changed, nothing is sent
        // and the count stays the same.
        int count = broadcasts.received.size();
        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.ARG_ONLY_IF_CHANGED, true));
        host.idle();
        assertEquals(count, broadcasts.received.size());
        // Without ARG_ONLY_IF_CHANGED the save happens and SAVED is broadcast again.
        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class));
        host.idle();
        assertEquals(AudioCacheService.BROADCAST_ACTION_SAVED, broadcasts.last().getAction());
        assertTrue(app.getFileStreamPath("songs.cache").exists());

        // a new process: the service and the maps in memory are gone
        cache.onDestroy();
        AudioCacheService.registerCache("songs.cache", null);
        // A fresh instance built outside the host; it reads songs.cache back and broadcasts
        // LOADED.
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.changeCurrentFile("songs.cache");
        host.idle();
        assertEquals(AudioCacheService.BROADCAST_ACTION_LOADED, broadcasts.last().getAction());
        assertTrue(next.isCached(uri));
    }

    @Test
    public void mergeAndDeleteJoinsAnotherCacheFile() throws Exception {
        // A second cache file is written directly, with one entry the current cache lacks.
        AudioCacheSaver.write(mapWith("http://127.0.0.1/other.wav", "/other.wav"), "extra.cache", app);
        cache.changeCurrentFile("songs.cache");
        host.idle();
        cache.mergeAndDelete("extra.cache");
        // mergeAndDelete ends by deleting extra.cache, so its absence marks completion.
        host.runUntil(() -> !app.getFileStreamPath("extra.cache").exists());
        assertEquals(AudioCacheService.BROADCAST_ACTION_LOADED, broadcasts.last().getAction());
        assertTrue(cache.isCached("http://127.0.0.1/other.wav"));
        // The merged entry is in the registry's map for songs.cache as well as in the service.
        assertTrue(AudioCacheService.getCache("songs.cache").isCached("http://127.0.0.1/other.wav"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        cache.changeCurrentFile("a.cache");
        host.idle();
        String uri = server.url("song2.wav");
        cache.download(uri);
        // The file is switched while the download is still queued, so it completes with b.cache
        // current.
        cache.changeCurrentFile("b.cache");
        host.idle();
        // forwarded once the updater has recorded it in a.cache
        assertEquals(uri, broadcasts.last(AudioCacheService.BROADCAST_ACTION_DOWNLOADED).getStringExtra(FROM_URI));
        // a.cache is read from disk to see the download recorded in the file it began under.
        assertTrue(AudioCacheLoader.read(app, "a.cache").isCached(uri));
        // The current cache, b.cache, does not track it.
        assertFalse(cache.isTracked(uri));
    }

    @Test
    public void aBoundClientGetsTheServiceAndStatusChangesAreBroadcast() throws Exception {
        List<AudioCacheService> bound = new ArrayList<>();
        // Binds the way LoadService does, casting the binder to ServiceBinder.
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound.add(((ServiceBinder<AudioCacheService>) binder).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // A second recorder, for STATUS_CHANGE only, registered after the host's reset.
        Broadcasts changes = new Broadcasts(AudioCacheService.BROADCAST_ACTION_STATUS_CHANGE);
        host.idle();
        // The bound service is the host's single instance.
        assertEquals(Arrays.asList(cache), bound);

        String uri = downloaded("song1.wav");
        List<String> statuses = new ArrayList<>();
        for (Intent change : changes.received) {
            // Each change names the item in FILE and gives the status name in STATUS.
            assertEquals(uri, change.getStringExtra("com.valdedex.bestsongnissasabyan.extra.FILE"));
            statuses.add(change.getStringExtra("com.valdedex.bestsongnissasabyan.extra.STATUS"));
        }
        // For this new URI there is no READY before QUEUED and nothing after DOWNLOADED.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
    }

    @Test
    public void pastItsCapacityTheOldestFileMakesRoom() throws Exception {
        String uri = downloaded("song1.wav");
        File file = new File(cache.getItemPath(uri));
        // Counting the downloaded song, this fills the cache to exactly its capacity: capacity N
        // gives N-1 file-less items plus song1.
        for (int i = 1; i < AudioCacheService.getDefaultCapacity(); i++) cache.setItemStatus("http://127.0.0.1/" + i, CacheItem.Status.READY);
        assertTrue(file.exists());
        // One item past capacity evicts the oldest, the downloaded song, and its file is deleted.
        cache.setItemStatus("http://127.0.0.1/last", CacheItem.Status.READY);
        host.idle();
        assertFalse(file.exists());
        assertFalse(cache.isTracked(uri));
        assertEquals(AudioCacheService.BROADCAST_ACTION_DELETED, broadcasts.last().getAction());
        assertEquals(uri, broadcasts.last().getStringExtra(FROM_URI));
    }

    @Test
    public void theCacheIsSavedOnceItsLastPendingDownloadEnds() throws Exception {
        cache.changeCurrentFile("songs.cache");
        host.idle();
        // slow.wav keeps the second download running after the first has finished.
        String first = server.url("song1.wav"), second = server.url("slow.wav");
        cache.download(first);
        cache.download(second);
        // Both count as pending as soon as download returns, before any work has run.
        assertTrue(cache.isPending(first) && cache.isPending(second));
        // Only the main thread is driven, so the second download is still under way when the first
        // one is cached.
        host.runUntil(() -> cache.isCached(first));
        // No save happens while a download is still pending.
        assertFalse(broadcasts.actions().contains(AudioCacheService.BROADCAST_ACTION_SAVED));
        // Letting the second download finish brings the single save.
        host.idle();
        assertFalse(cache.isPending(second));
        assertEquals(AudioCacheService.BROADCAST_ACTION_SAVED, broadcasts.last().getAction());
    }

    @Test
    public void aLoaderReplyCountsForTheCurrentFileOrTheOneAskedFor() throws Exception {
        cache.changeCurrentFile("two.cache");
        host.idle();
        // one.cache's map is placed in the registry while two.cache is current.
        AudioCacheService.registerCache("one.cache", mapWith("http://127.0.0.1/one.wav", "/one.wav"));
        // A loader reply for a file that is neither current nor asked for is ignored, as the next
        // two checks show.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.valdedex.bestsongnissasabyan.AudioCacheLoader.broadcast.LOADED")
                        .putExtra(AudioCacheService.ARG_FILENAME, "one.cache"));
        host.idle();
        assertFalse(cache.isTracked("http://127.0.0.1/one.wav"));
        assertFalse(broadcasts.actions().contains(AudioCacheService.BROADCAST_ACTION_LOADED));

        // a load asked for another file answers, each time
        AudioCacheSaver.write(mapWith("http://127.0.0.1/one.wav", "/one.wav"), "one.cache", app);
        // The same intent is started twice, and each load is answered with its own LOADED: the
        // count is 1, then 2.
        Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.ARG_FILENAME, "one.cache");
        for (int i = 1; i <= 2; i++) {
            app.startService(load);
            host.idle();
            assertEquals(i, broadcasts.actions().stream().filter(AudioCacheService.BROADCAST_ACTION_LOADED::equals).count());
        }
        // The requested file's map is now in the registry with its entry.
        assertTrue(AudioCacheService.getCache("one.cache").isCached("http://127.0.0.1/one.wav"));
    }
}
