/*
 * Runs on the IntentService worker thread, one intent at a time, and always ends with a single
 * broadcast, whatever happened. The static load is also what AudioCacheUpdater uses when no map is
 * registered under a file name.
 */
package did.chicapps.jamesarthur;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME into a new map, registers it under that name
 * (AudioCacheService.registerCacheMap) and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "did.chicapps.jamesarthur.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "did.chicapps.jamesarthur.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // The map is registered only once the whole file has been read; a failed read
            // registers nothing.
            AudioCacheService.registerCacheMap(filename, load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("did.chicapps.jamesarthur.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The flag is passed back unchanged, defaulting to false, for the receiver of the
        // broadcast to act on.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        // The map has the default capacity and no delete callback. If the file holds more entries
        // than the capacity, the eldest are evicted as lines are read and their files are deleted
        // silently. With capacity 2 and three lines, the first line's entry is dropped.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = context.openFileInput(filename)) {
            map.readFrom(in);
        }
        return map;
    }
}
