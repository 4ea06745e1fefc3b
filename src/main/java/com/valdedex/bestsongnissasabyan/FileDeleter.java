/*
 * Deletes every path given, in one background run, and gives the listener a single combined result
 * on the main thread.
 */
package com.valdedex.bestsongnissasabyan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then reports on the main thread whether all of them are
 * gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCompleteListener {
        void onDeleteComplete(boolean success);
    }

    private final DeleteCompleteListener listener;

    public FileDeleter(DeleteCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File f = new File(path);
            // A file that was already missing fails delete() but no longer exists, so it still
            // counts as success; only a file left on disk makes the whole result false.
            if (!f.delete() && f.exists()) success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) listener.onDeleteComplete(success);
    }
}
