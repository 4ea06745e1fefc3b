package com.valdedex.bestsongnissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {

    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        PlaylistManager.setLoadedPlaylist(null);
        AudioCacheService.registerCache(LoadService.CACHE_FILE, null);
        host = new AndroidHost();
    }

    private AudioPlayerActivity start() throws Exception {
        AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
        host.idle();
        return activity;
    }

    private static List<String> titles(AudioPlayerActivity activity) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) titles.add(((TextView) list.getChildAt(i)).getText().toString());
        return titles;
    }

    @Test
    public void startExpandsThePlaylistThenLoadsItFromItsFile() throws Exception {
        AudioPlayerActivity first = start();
        List<String> expected = List.of(first.getResources().getStringArray(R.array.playlist_titles));
        assertEquals(expected, titles(first));
        assertTrue(first.getFileStreamPath(AudioPlayerActivity.PLAYLIST_FILE).exists());

        PlaylistManager.setLoadedPlaylist(null);
        AudioPlayerActivity next = start();
        assertEquals(expected, titles(next));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(next));
    }
}
