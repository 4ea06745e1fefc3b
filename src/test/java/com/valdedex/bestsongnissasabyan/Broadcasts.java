/*
 * Collects local broadcasts for tests: the constructor registers a filter built from the given
 * actions on the application's LocalBroadcastManager, and onReceive appends each match to
 * received. actions(), last() and last(action) only read that list, so their answers grow as more
 * broadcasts arrive.
 */
package com.valdedex.bestsongnissasabyan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the app's local broadcasts of the given actions, in order.
 */
final class Broadcasts extends BroadcastReceiver {

    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Intents with no categories match any filter, and adding the default category lets
        // intents that carry it match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept in arrival order, duplicates included.
        received.add(intent);
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) actions.add(intent.getAction());
        return actions;
    }

    Intent last() {
        // Throws IndexOutOfBoundsException when nothing has arrived yet.
        return received.get(received.size() - 1);
    }

    // the last of that action, or null
    Intent last(String action) {
        Intent found = null;
        // Each match overwrites found, so the latest one wins.
        for (Intent intent : received) if (intent.getAction().equals(action)) found = intent;
        return found;
    }
}
