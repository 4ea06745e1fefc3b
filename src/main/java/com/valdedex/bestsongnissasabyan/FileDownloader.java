/*
 * Each request runs on the IntentService's single worker thread. Cancels are recorded from the
 * main thread in a concurrent set that the worker reads between buffer reads, so a running
 * download can see them. onHandleIntent checks that mark, broadcasts DOWNLOADING, calls download
 * and then reports how it ended. A cancel or an IOException deletes the target file before
 * CANCELLED or ERROR is sent. All broadcasts go through LocalBroadcastManager, so only this
 * process receives them.
 */
package com.valdedex.bestsongnissasabyan;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 * A response whose type is in UNACCEPTABLE_MIME_TYPES is an error, and nothing of it is kept.
 * ACTION_CANCEL for a URI stops its download while it runs and deletes what was written.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.valdedex.bestsongnissasabyan.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.valdedex.bestsongnissasabyan.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.valdedex.bestsongnissasabyan.extra.";
    /**
     * Minimum gap between PROGRESS broadcasts, so a fast transfer sends at most about four a
     * second, however many 8192-byte buffers it reads.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    // URIs whose cancel has arrived and not yet been handled in the queue
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is seen here, on the main thread, while the queue may be busy with the download.
        // It is still queued, and clears the mark when it gets its turn.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (uri != null) cancelledUris.add(uri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The mark is removed once the cancel reaches the head of the queue, so it only stops
            // requests queued before it; a later download of the same URI runs normally.
            if (uri != null) cancelledUris.remove(uri);
            return;
        }
        if (uri == null) return;
        // TO_PATH is required: new File(null) throws NullPointerException, which the IOException
        // handling below does not catch.
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        try {
            // A URI cancelled before its turn sends no DOWNLOADING; it falls straight through to
            // the delete and CANCELLED.
            if (!cancelledUris.contains(uri)) {
                broadcast("DOWNLOADING", intent, null);
                if (download(uri, file, intent)) {
                    broadcast("DOWNLOADED", intent, null);
                    return;
                }
            }
            // Reached after a cancel, either before the transfer started or in the middle of it
            // when download returned false; the partial file is removed before CANCELLED is sent.
            file.delete();
            broadcast("CANCELLED", intent, null);
        } catch (IOException e) {
            file.delete();
            // The error message rides in a new intent that broadcast turns into the ERROR
            // broadcast, adding the request's identifying extras.
            Intent error = new Intent().putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage());
            broadcast("ERROR", intent, error);
        }
    }

    // false when a cancel stopped it
    private boolean download(String uri, File file, Intent request) throws IOException {
        // Every IOException here, including the ones thrown below for the status code and the
        // content type, leaves through onHandleIntent's catch, which deletes the file and
        // broadcasts ERROR.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            // 15 s to connect and 30 s between reads; either timeout surfaces as an IOException
            // and so as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only codes of 400 and up are rejected; any lower code goes on to read the body.
            if (code >= 400) throw new IOException("HTTP " + code + " for " + uri);
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "Text/HTML; charset=UTF-8" becomes "text/html"
            // before the lookup, so list entries must be lowercase. A missing Content-Type or a
            // missing list skips the check.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable content type " + type + " for " + uri);

            // total is -1 when the server sends no length, and PROGRESS then carries -1 as
            // TOTAL_BYTES; lastProgress of 0 makes the first buffer always send a PROGRESS.
            long total = connection.getContentLengthLong(), done = 0, lastProgress = 0;
            InputStream in = connection.getInputStream();
            // Opening the output creates or truncates TO_PATH, so from here on a cancel or an
            // error leaves a partial file, which onHandleIntent deletes.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked before each write, so a cancel takes effect within one buffer;
                    // returning here still closes both streams and disconnects through the finally
                    // blocks.
                    if (cancelledUris.contains(uri)) return false;
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = new Intent()
                                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                        broadcast("PROGRESS", request, progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel that arrives after the last read still turns a complete file into a
            // cancelled one, which is then deleted.
            return !cancelledUris.contains(uri);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The extras intent itself becomes the broadcast, with the action, the DEFAULT category and
     * the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME added; an absent extra is copied as
     * null.
     */
    private void broadcast(String what, Intent request, Intent extras) {
        Intent data = extras != null ? extras : new Intent();
        data.setAction(BROADCAST_PREFIX + what);
        data.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"})
            data.putExtra(EXTRA_PREFIX + name, request.getStringExtra(EXTRA_PREFIX + name));
        // Only DOWNLOADED carries the autoplay flag, false when absent, and the request's
        // ARG_AUTOPLAY_INTENT, null when absent.
        if ("DOWNLOADED".equals(what)) {
            data.putExtra(EXTRA_PREFIX + "AUTOPLAY", request.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
            Parcelable autoplayIntent = request.getParcelableExtra(AudioCacheService.ARG_AUTOPLAY_INTENT);
            data.putExtra(AudioCacheService.ARG_AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(data);
    }
}
