/*
 * Runs PlaylistManager as a started service. Each test builds an explicit intent naming an action
 * and a file, starts it with run(), then reads the outcome from a Broadcasts recorder and from the
 * static loaded playlist. Expansion turns the resource arrays into tracks on a preset playlist and
 * saves them. Load, save and cancel are checked by broadcast action and STATUS extra. The two
 * other managers go through the same expand-and-load helper with their own action prefixes and
 * playlist accessors.
 */
package com.valdedex.bestsongnissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Key prefix the managers read and write. FILENAME, the resource ids, SAVE_AFTER_EXPANDING and
     * STATUS are appended to it, and expand() uses it for all three managers.
     */
    private static final String EXTRA = "com.valdedex.bestsongnissasabyan.PlaylistManager.extra.";
    private static final String PREFIX = PlaylistManager.getActionPrefix();

    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        // All four hold static playlists, so a playlist left by an earlier test could let an
        // expansion pass where it should fail.
        PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1587924102_8e71beafbb_PlaylistManager.setPlaylist(null);
        Audioplayer_1587926299_4d20f60dcf_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        host = new AndroidHost();
    }

    private static Playlist firstPlaylist() {
        // The id "songs" is what the first test expects a loaded playlist to report.
        Playlist playlist = new Playlist("songs", "res");
        playlist.title = "Songs";
        return playlist;
    }

    private Intent intent(Class<?> manager, String prefix, String action, String filename) {
        // The component is the manager class and the action is prefix plus name, so one builder
        // serves all three managers.
        return new Intent(prefix + action, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(Class<?> manager, String prefix, String filename) {
        // Four resource arrays are read, and with SAVE_AFTER_EXPANDING set the result is written
        // to filename, which is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        return intent(manager, prefix, "action.EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Broadcasts broadcasts(String prefix) {
        // Every outcome a manager can broadcast, so actions() shows a run's whole sequence.
        return new Broadcasts(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    private List<String> expectedUrls() {
        return Arrays.asList(app.getResources().getStringArray(R.array.playlist_files));
    }

    private static List<String> urls(Playlist playlist) {
        List<String> urls = new ArrayList<>();
        for (AudioItem track : playlist.tracks) urls.add(track.url);
        return urls;
    }

    private void run(Intent intent) throws Exception {
        app.startService(intent);
        // Idling lets the manager handle the intent and send its broadcasts before the caller
        // asserts.
        host.idle();
    }

    private String status(Broadcasts broadcasts) {
        // STATUS of the latest broadcast; throws when none has arrived.
        return broadcasts.last().getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandSavesThePlaylistAndLoadGivesItBack() throws Exception {
        Broadcasts broadcasts = broadcasts(PREFIX);
        // Expansion fills a playlist that is already loaded; with none loaded it is an error, as
        // the next test shows.
        PlaylistManager.setLoadedPlaylist(firstPlaylist());
        run(expand(PlaylistManager.class, PREFIX, "songs.dat"));
        assertEquals(Arrays.asList(PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED"),
                broadcasts.actions());
        assertEquals(expectedUrls(), urls(PlaylistManager.getLoadedPlaylist()));
        assertEquals("Songs", PlaylistManager.getLoadedPlaylist().title);

        // Cleared so the tracks checked next can come only from the saved file.
        PlaylistManager.setLoadedPlaylist(null);
        run(PlaylistManager.createLoadIntent(app, "songs.dat"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", broadcasts.last().getAction());
        Playlist loaded = PlaylistManager.getLoadedPlaylist();
        assertEquals(expectedUrls(), urls(loaded));
        assertEquals("Evening Prayer", loaded.tracks.get(1).title);
        assertEquals("songs", loaded.id);
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() throws Exception {
        Broadcasts broadcasts = broadcasts(PREFIX);
        run(expand(PlaylistManager.class, PREFIX, "songs.dat"));
        assertEquals(Arrays.asList(PREFIX + "broadcast.ERROR"), broadcasts.actions());
        assertEquals("ERROR_EXPANDING", status(broadcasts));
    }

    @Test
    public void loadTellsAStaleMissingOrUnnamedFile() throws Exception {
        Broadcasts broadcasts = broadcasts(PREFIX);
        // Written directly through PlaylistFile, so the file's age can be set before any load.
        new Playlist.PlaylistFile(firstPlaylist()).save(app, "old.dat");
        // no max age given: one day, and a file of 25 hours ago is stale, as is one from the future
        app.getFileStreamPath("old.dat").setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        run(intent(PlaylistManager.class, PREFIX, "action.LOAD", "old.dat"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.last().getAction());
        assertEquals("STALE", status(broadcasts));
        // An hour ahead of now.
        app.getFileStreamPath("old.dat").setLastModified(System.currentTimeMillis() + 3600 * 1000L);
        run(intent(PlaylistManager.class, PREFIX, "action.LOAD", "old.dat"));
        assertEquals("STALE", status(broadcasts));
        // a max age of 0 loads it however old
        run(PlaylistManager.createLoadIntent(app, "old.dat"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", broadcasts.last().getAction());

        // A missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND rather than an error.
        run(PlaylistManager.createLoadIntent(app, "none.dat"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.last().getAction());
        assertEquals("NOT_FOUND", status(broadcasts));

        run(PlaylistManager.createLoadIntent(app, ""));
        assertEquals(PREFIX + "broadcast.ERROR", broadcasts.last().getAction());
        assertEquals("ERROR_LOADING", status(broadcasts));
    }

    @Test
    public void saveWritesTheFileOrFailsWithoutAName() throws Exception {
        Broadcasts broadcasts = broadcasts(PREFIX);
        // Save writes the loaded playlist, so one must be set.
        PlaylistManager.setLoadedPlaylist(firstPlaylist());
        run(intent(PlaylistManager.class, PREFIX, "action.SAVE", "saved.dat"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.last().getAction());
        // Read back through PlaylistFile and toPlaylist, apart from the manager.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "saved.dat");
        assertEquals("Songs", file.toPlaylist(app).title);

        // A null filename gives ERROR with ERROR_SAVING.
        run(intent(PlaylistManager.class, PREFIX, "action.SAVE", null));
        assertEquals(PREFIX + "broadcast.ERROR", broadcasts.last().getAction());
        assertEquals("ERROR_SAVING", status(broadcasts));
    }

    @Test
    public void aCancelWinsOverAFinishedLoadOrExpansion() throws Exception {
        Broadcasts broadcasts = broadcasts(PREFIX);
        new Playlist.PlaylistFile(firstPlaylist()).save(app, "songs.dat");
        PlaylistManager.setLoadedPlaylist(firstPlaylist());
        // the cancel is seen on the main thread while the load waits in the queue
        PlaylistManager manager = host.service(PlaylistManager.class);
        manager.onStartCommand(intent(PlaylistManager.class, PREFIX, "action.CANCEL", null), 0, 100);
        // The file exists and would load, yet the result is CANCELLED_LOADING.
        run(PlaylistManager.createLoadIntent(app, "songs.dat"));
        assertEquals(PREFIX + "broadcast.ERROR", broadcasts.last().getAction());
        assertEquals("CANCELLED_LOADING", status(broadcasts));
        // Counted so the expansion's first broadcast can be picked out: the earlier cancel still
        // applies to it, and the loaded playlist gets no tracks.
        int before = broadcasts.received.size();
        run(expand(PlaylistManager.class, PREFIX, "songs.dat"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.received.get(before).getStringExtra(EXTRA + "STATUS"));
        assertTrue(PlaylistManager.getLoadedPlaylist().tracks.isEmpty());

        // an expander cancelled after its tracks are made gives no playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("songs", "res");
        // One entry per array is enough for the expander to report it is finishing.
        expander.expand(new String[]{"a"}, new String[]{"A"}, new String[]{""}, new String[]{""});
        assertTrue(expander.isFinishing());
        expander.cancel();
        // A cancel made after the tracks exist still leaves the expander cancelled once build
        // runs.
        expander.build();
        assertTrue(expander.isCancelled());
    }

    @Test
    public void theStatusHelpersReadThePersistedStatus() throws Exception {
        // A missing file persists NOT_FOUND, which counts as neither loading nor expanding.
        run(PlaylistManager.createLoadIntent(app, "none.dat"));
        assertEquals(PlaylistStatus.NOT_FOUND, PlaylistManager.readStatus(app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));
        // EXPANDING is written straight into the manager's preferences with commit, which writes
        // at once, to show the helpers read that stored value. EXPANDING counts as
        // loading-or-expanding and as saving-or-expanding.
        app.getSharedPreferences("com.valdedex.bestsongnissasabyan.Audioplayer_1587924105_93361e3bc4.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isExpanding(app));
        assertTrue(PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(PlaylistManager.isSavingOrExpanding(app));
    }

    // a twin keeps its own actions and its own playlist
    private void expandAndLoad(Class<?> twin, String prefix, Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist,
                               Intent load) throws Exception {
        // Listens only to this twin's prefix, so the broadcasts asserted below are the twin's own.
        Broadcasts broadcasts = broadcasts(prefix);
        setPlaylist.accept(firstPlaylist());
        run(expand(twin, prefix, "twin.dat"));
        assertEquals(Arrays.asList(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED"),
                broadcasts.actions());
        // the player is handed the expanded tracks
        AudioService audio = host.service(AudioService.class);
        // Track 1's URL with a local path; its title can come only from the twin's playlist, since
        // PlaylistManager's own is null.
        run(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_URL, expectedUrls().get(1)).putExtra(AudioService.EXTRA_PATH, "/song.wav"));
        assertEquals("Evening Prayer", audio.title);
        // Cleared so the load below must rebuild it from twin.dat.
        setPlaylist.accept(null);
        run(load);
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", broadcasts.last().getAction());
        assertEquals(expectedUrls(), urls(playlist.get()));
        // The twin's load leaves PlaylistManager's own playlist null.
        assertNull(PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void theFirstTwinExpandsAndLoadsThroughItsOwnActions() throws Exception {
        expandAndLoad(Audioplayer_1587924102_8e71beafbb_PlaylistManager.class,
                Audioplayer_1587924102_8e71beafbb_PlaylistManager.getActionPrefix(),
                Audioplayer_1587924102_8e71beafbb_PlaylistManager::setPlaylist,
                Audioplayer_1587924102_8e71beafbb_PlaylistManager::getPlaylist,
                Audioplayer_1587924102_8e71beafbb_PlaylistManager.createLoadIntent(app, "twin.dat"));
    }

    @Test
    public void theSecondTwinExpandsAndLoadsThroughItsOwnActions() throws Exception {
        expandAndLoad(Audioplayer_1587926299_4d20f60dcf_PlaylistManager.class,
                Audioplayer_1587926299_4d20f60dcf_PlaylistManager.getActionPrefix(),
                Audioplayer_1587926299_4d20f60dcf_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1587926299_4d20f60dcf_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1587926299_4d20f60dcf_PlaylistManager.createLoadIntent(app, "twin.dat"));
        // This twin also persists its status, FRESH after loading a file just written.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1587926299_4d20f60dcf_PlaylistManager.getStatus(app));
    }
}
