/*
 * Drives AudioPlayerActivity under Robolectric: its track list, tap-to-play and long-press track
 * details. Each test starts the activity with start(), acts on rows of track_list through tap() or
 * longPress(), then checks the views, the AudioService player and the AudioCacheService cache that
 * the host returns. Downloads need a SongServer bound to the playlist's own port. Closing that
 * server before a second tap shows what plays from the cache alone.
 */
package com.valdedex.bestsongnissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {

    /**
     * Rebuilt in setUp after the static resets, so each test gets its own.
     */
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        // The loaded playlist, the cache registration and the player's playlist are static, so a
        // test's expanded or cached tracks would otherwise carry into the next test.
        PlaylistManager.setLoadedPlaylist(null);
        AudioCacheService.registerCache(LoadService.CACHE_FILE, null);
        AudioService.onPlaylistLoaded(null);
        host = new AndroidHost();
    }

    private AudioPlayerActivity start() throws Exception {
        // setup() takes the activity through create, start and resume, and idling afterwards lets
        // start-up work run before the caller reads the list.
        AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
        host.idle();
        return activity;
    }

    private static RecyclerView list(AudioPlayerActivity activity) {
        return activity.findViewById(R.id.track_list);
    }

    /**
     * Reads only the rows the RecyclerView has laid out, in order, and each row must be a
     * TextView.
     */
    private static List<String> titles(AudioPlayerActivity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(activity).getChildCount(); i++)
            titles.add(((TextView) list(activity).getChildAt(i)).getText().toString());
        return titles;
    }

    private static String[] urls(AudioPlayerActivity activity) {
        return activity.getResources().getStringArray(R.array.playlist_files);
    }

    // the songs' server, on the port that the playlist names
    private static SongServer server(AudioPlayerActivity activity) throws Exception {
        // URL.getPort gives -1 when the URL names no port, so the first playlist URL must carry
        // one, and every tapped track is served from that same port.
        return new SongServer(new URL(urls(activity)[0]).getPort());
    }

    private void tap(AudioPlayerActivity activity, int track) throws Exception {
        // Clicks a laid-out row by index, then idles so the load and playback it starts have run.
        list(activity).getChildAt(track).performClick();
        host.idle();
    }

    @Test
    public void startExpandsThePlaylistThenLoadsItFromItsFile() throws Exception {
        // With nothing loaded after setUp, the titles come from expanding the resource arrays, and
        // the result is written to PLAYLIST_FILE.
        AudioPlayerActivity first = start();
        List<String> expected = Arrays.asList(first.getResources().getStringArray(R.array.playlist_titles));
        assertEquals(expected, titles(first));
        assertTrue(first.getFileStreamPath(AudioPlayerActivity.PLAYLIST_FILE).exists());
        // on a phone the one column stays
        assertEquals(1, ((GridLayoutManager) list(first).getLayoutManager()).getSpanCount());

        // Only the in-memory playlist is cleared and the file stays, so the second start must load
        // it, and FRESH confirms that.
        PlaylistManager.setLoadedPlaylist(null);
        AudioPlayerActivity next = start();
        assertEquals(expected, titles(next));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(next));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    public void onATabletHeldSidewaysTheColumnsGrow() throws Exception {
        AudioPlayerActivity activity = start();
        // cells close to the upright width, 800, in one column: 1280 / 2 is the closest
        assertEquals(2, ((GridLayoutManager) list(activity).getLayoutManager()).getSpanCount());
        // attached again, the list keeps its columns
        ViewGroup parent = (ViewGroup) list(activity).getParent();
        // The same list is detached and re-added, and after idling it must still have 2 columns.
        RecyclerView list = list(activity);
        parent.removeView(list);
        parent.addView(list);
        host.idle();
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void aTappedTrackIsDownloadedThenPlayedFromTheCache() throws Exception {
        // the first run: the playlist is expanded
        AudioPlayerActivity activity = start();
        String url = urls(activity)[0];
        AudioService audio = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The server lives only for this block, and tap() idles, so the download finishes inside
        // it.
        try (SongServer server = server(activity)) {
            tap(activity, 0);
        }
        assertTrue(cache.isCached(url));
        DataSource file = DataSource.toDataSource(cache.getItemPath(url));
        assertTrue(audio.player.isPlaying());
        // The player's data source is the cached file's path rather than the URL, which shows
        // playback went through the cache.
        assertEquals(file, shadowOf(audio.player).getDataSource());
        assertEquals("Morning Light", audio.title);

        // the server is gone: the track plays from its file
        audio.player.stop();
        tap(activity, 0);
        assertTrue(audio.player.isPlaying());
        assertEquals(file, shadowOf(audio.player).getDataSource());
        // No error, since the second tap never needed the closed server.
        assertNull(activity.errorMessage);
    }

    @Test
    public void aFailedLoadShowsItsMessage() throws Exception {
        AudioPlayerActivity activity = start();
        // no server: the cache's error, -1
        tap(activity, 1);
        assertNotNull(activity.errorMessage);
        // The error_message view shows the same text the activity stores.
        TextView shown = activity.findViewById(R.id.error_message);
        assertEquals(activity.errorMessage, shown.getText().toString());

        // only errors -1 and -3 keep their message
        AudioItem item = new AudioItem("http://127.0.0.1/x.wav", "x", "", "");
        // The listener is built by hand, so onError gets each code without a download; after -2
        // the message must still be the one left by the failed tap.
        new AudioPlayerActivity.TrackLoadListener(activity, item).onError("cancelled", -2);
        assertEquals(shown.getText().toString(), activity.errorMessage);
        new AudioPlayerActivity.TrackLoadListener(activity, item).onError("offline", -3);
        assertEquals("offline", activity.errorMessage);
    }

    // Robolectric's removeDialog forgets a dialog without dismissing it: what is gone is its id
    private Dialog longPress(AudioPlayerActivity activity, int track) throws Exception {
        // Cleared so the wait below ends on this press's result; a toast left by an earlier press
        // in the same test would still end the wait at once.
        activity.detailsReady = false;
        list(activity).getChildAt(track).performLongClick();
        // Dialog 3 must be up as soon as the press is handled.
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        host.runUntil(() -> activity.detailsReady || ShadowToast.getLatestToast() != null);
        assertNull(shadowOf(activity).getDialogById(3));
        // Dialog 2, or null when only the toast was shown.
        return shadowOf(activity).getDialogById(2);
    }

    @Test
    public void trackInfoShowsACachedTracksDetailsOrATracksTitleAndUrl() throws Exception {
        AudioPlayerActivity activity = start();
        String[] urls = urls(activity);
        try (SongServer server = server(activity)) {
            tap(activity, 0);
        }
        String path = host.service(AudioCacheService.class).getItemPath(urls[0]);
        // Registered against the cached file's path after the download, so only track 0 has these
        // details.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Singer");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");

        AlertDialog cached = (AlertDialog) longPress(activity, 0);
        assertTrue(cached.isShowing());
        assertEquals("Morning Light", shadowOf(cached).getTitle().toString());
        String message = shadowOf(cached).getMessage().toString();
        // Artist, album, genre and URL must all appear, and the message doubles as the failure
        // text.
        for (String part : new String[]{"The Singer", "The Album", "Folk", urls[0]}) assertTrue(message, message.contains(part));

        // Track 2 was never downloaded, so its dialog has only its title and URL.
        AlertDialog notCached = (AlertDialog) longPress(activity, 2);
        assertTrue(notCached.isShowing());
        assertEquals("Night Lullaby", shadowOf(notCached).getTitle().toString());
        assertTrue(shadowOf(notCached).getMessage().toString().contains(urls[2]));
    }

    @Test
    public void aTrackWhoseInfoCantBeReadShowsTheToast() throws Exception {
        AudioPlayerActivity activity = start();
        try (SongServer server = server(activity)) {
            tap(activity, 0);
        }
        String path = host.service(AudioCacheService.class).getItemPath(urls(activity)[0]);
        // The retriever throws for this file, so reading its details fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        assertNull(longPress(activity, 0));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // detailsReady stays false, since the details never arrived.
        assertFalse(activity.detailsReady);
    }
}
