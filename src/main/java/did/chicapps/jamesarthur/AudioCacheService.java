/*
 * Keeps the audio cache map for the current cache file in memory and drives the services that
 * download, load, save and update those files. It starts them with intents and follows their
 * progress through local broadcasts, which it repeats to the rest of the app. Each download moves
 * a key through queued, downloading and a final status, which the map's status listener turns into
 * change timestamps and STATUS_CHANGE broadcasts. An active-download counter, backed by a set of
 * pending keys, keeps the service in the foreground. When that counter drops to zero, any unsaved
 * changes are saved and the notification is removed. A static registry shares maps by file name.
 * The savingFileName and loadingFileName fields stop duplicate saves and loads and filter out
 * stale results.
 */
package did.chicapps.jamesarthur;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Size argument given to every AudioCacheMap this class creates, and the value returned by
     * getDefaultCacheSize.
     */
    private static final int cacheSize = 1024;
    /**
     * Process-wide map from cache file name to its AudioCacheMap, shared by every instance and
     * read through getCacheMap. It stays null until the first registerCacheMap call with a
     * non-empty key. It is a ConcurrentHashMap, so concurrent get/put/remove calls are safe.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Name of the file whose save is in flight, or "" when none is. startSaving skips a request
     * for this same name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Name of the file the loader is working on, or "" when none. loadFile skips a second request
     * for it, and CANCELLED, FILE_NOT_FOUND and ERROR results only count when they match it.
     */
    private String loadingFileName;
    /**
     * File to load once the current save ends. The saver receiver loads it and clears it after
     * SAVED, CANCELLED or ERROR, and loadFile and the loader receiver clear it when they handle
     * that name.
     */
    private String pendingFileName = "";
    /**
     * Time of the last status change or map swap. hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save starts and copied into lastSaveTime only when that save reports SAVED.
     */
    private long saveStartTime;
    /**
     * Keys of downloads this service is tracking. The set is null rather than empty: every removal
     * that empties it sets it back to null, and addPendingDownload creates it again.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download requests holding the foreground notification. Every decrement clamps it
     * at 0. On reaching 0 the service saves changed data and calls stopForeground(true).
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file that audioCacheMap belongs to, and "" until switchCache sets it.
     * startDownload tags downloads with it, and the downloader receiver compares that tag against
     * it.
     */
    String currentFileName = "";
    /**
     * Passed to every map this class creates or adopts. It turns a map's file deletion into a
     * DELETED broadcast, or into an ERROR broadcast whose message includes the path.
     */
    private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created with the instance, but it has no status listener until onCreate attaches one.
     * onDestroy sets it to null, which is why the public accessors check for null.
     */
    AudioCacheMap audioCacheMap = new AudioCacheMap(cacheSize, mapListener);
    /**
     * Optional extra observer. statusListener forwards each change to it when it is non-null.
     */
    private AudioCacheManager.StatusListener listener;
    /**
     * Attached to whichever map is current. Stamping lastChangeTime first makes every status
     * change count as an unsaved change before it is broadcast.
     */
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Handles the saver's outcomes only for the name in savingFileName, so results of an earlier,
     * replaced save are ignored. All three outcomes clear savingFileName and then start any
     * pending load. Only SAVED moves lastSaveTime, so after a cancel or error the changes still
     * count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("did.chicapps.jamesarthur.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("did.chicapps.jamesarthur.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Stamped with the time the save started, so changes made while saving still
                    // count as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    // Cleared before loadFile runs, so a later startSaving for the same name is no
                    // longer blocked.
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("did.chicapps.jamesarthur.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("did.chicapps.jamesarthur.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("did.chicapps.jamesarthur.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("did.chicapps.jamesarthur.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes. A LOADED with MERGE_AND_DELETE folds another file's map into the
     * current one and removes that file. A plain LOADED adopts the loaded map, but only if its
     * file is still the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("did.chicapps.jamesarthur.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("did.chicapps.jamesarthur.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("did.chicapps.jamesarthur.extra.MERGE_AND_DELETE", false)) {
                        boolean deleted = false;
                        // Merging the current file into itself is skipped. deleted stays false, so
                        // no LOADED broadcast goes out.
                        if (!filename.equals(currentFileName)) {
                            // The loaded file's map is read from the registry. If none is
                            // registered, nothing is merged or deleted, and no LOADED broadcast is
                            // sent.
                            AudioCacheMap otherMap = getCacheMap(filename);
                            if (otherMap != null) {
                                otherMap.deleteCallback = mapListener;
                                otherMap.statusListener = statusListener;
                                // otherMap.merge is called with the current map as argument.
                                // otherMap then becomes the current map and is registered under
                                // currentFileName, so that name now points to the merged map.
                                if (otherMap != audioCacheMap && audioCacheMap != null) {
                                    otherMap.merge(audioCacheMap);
                                }
                                audioCacheMap = otherMap;
                                registerCacheMap(currentFileName, audioCacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted on a FileDeleteTask, whose
                                // callback ignores the result.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {

                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Records the merged file as gone in preferences and drops its
                                // registry entry, so getCacheMap(filename) then returns null.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // The merged map differs from what is stored for currentFileName, so
                            // bumping lastChangeTime makes the next saveCacheIfChanged write it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load only applies when it is for the current file. Results for a
                        // file that has since been switched away from are ignored.
                        if (filename.equals(currentFileName)) {
                            // switchCache(filename, true) finds the map the load registered and
                            // merges the map in use into it. If no map is registered, switchCache
                            // makes a fresh one and calls loadFile, which does nothing when
                            // loadingFileName already equals filename.
                            switchCache(filename, true);
                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("did.chicapps.jamesarthur.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("did.chicapps.jamesarthur.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("did.chicapps.jamesarthur.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("did.chicapps.jamesarthur.extra.FILENAME");
                // In merge mode a missing file is only recorded in preferences. Outside merge mode
                // it becomes an error, but only for the file being loaded.
                if (intent.getBooleanExtra("did.chicapps.jamesarthur.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("did.chicapps.jamesarthur.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("did.chicapps.jamesarthur.extra.FILENAME");
                // Errors from a merge load are ignored. Others are reported only when they match
                // loadingFileName.
                if (!intent.getBooleanExtra("did.chicapps.jamesarthur.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Maps downloader broadcasts onto the current map. isCurrentFile means the download was tagged
     * with the current cache file name. Broadcasts tagged with another file are still applied when
     * their key is in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean isCurrentFile = false;
            String tag = intent.getStringExtra("did.chicapps.jamesarthur.extra.AUDIO_CACHE_FILENAME");
            if (tag != null && tag.equals(currentFileName)) {
                isCurrentFile = true;
            }
            if ("did.chicapps.jamesarthur.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("did.chicapps.jamesarthur.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || audioCacheMap.contains(from)) {
                        String to = intent.getStringExtra("did.chicapps.jamesarthur.extra.TO_PATH");
                        // Marking the key pending makes a repeated startDownload for it return
                        // early. It also lets the final DOWNLOADED, CANCELLED or ERROR broadcast
                        // release the counter.
                        audioCacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(from);
                        broadcastDownloading(from, to);
                    }
                }
            }
            if ("did.chicapps.jamesarthur.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("did.chicapps.jamesarthur.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || audioCacheMap.contains(from)) {
                        String to = intent.getStringExtra("did.chicapps.jamesarthur.extra.TO_PATH");
                        // The downloaded flag is set before the status. The status change is what
                        // goes through statusListener, so it stamps lastChangeTime and broadcasts
                        // STATUS_CHANGE.
                        audioCacheMap.setDownloaded(from, true);
                        audioCacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);
                        // When autoplay was requested, the PendingIntent passed through from
                        // startDownload is sent. If it has been cancelled, the exception is
                        // swallowed.
                        boolean autoplay = intent.getBooleanExtra("did.chicapps.jamesarthur.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("did.chicapps.jamesarthur.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {

                                }
                            }
                        }
                        // Computed before the key is removed from pendingDownloads, because
                        // isPendingDownload would return false once the key is gone.
                        boolean dropCount = isCurrentFile || isPendingDownload(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        // Only downloads counted by this service release the counter. At 0 the
                        // service saves any changes and removes the notification.
                        if (dropCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with a different cache file is handed to AudioCacheUpdater
                    // so that file's stored map can record it. This happens whether or not the key
                    // is also in the current map. The updater's results come back through
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        final String fileName = intent.getStringExtra("did.chicapps.jamesarthur.extra.AUDIO_CACHE_FILENAME");
                        final String to = intent.getStringExtra("did.chicapps.jamesarthur.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() &&
                                from != null && !from.isEmpty() &&
                                to != null && !to.isEmpty()) {
                            // not for the current cache so update the map
                            Intent updaterIntent = new Intent("did.chicapps.jamesarthur.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every original extra, including AUTOPLAY and AUTOPLAY_INTENT,
                            // then sets the file name, KEY and PATH the updater reads.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("did.chicapps.jamesarthur.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("did.chicapps.jamesarthur.extra.KEY", from);
                            updaterIntent.putExtra("did.chicapps.jamesarthur.extra.PATH", to);
                            // On API 26 and later, a service started this way must call
                            // startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("did.chicapps.jamesarthur.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("did.chicapps.jamesarthur.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || audioCacheMap.contains(key)) {
                        // Missing extras default to 0. Both values are cast to int for
                        // setProgress.
                        long progressBytes = intent.getLongExtra("did.chicapps.jamesarthur.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("did.chicapps.jamesarthur.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("did.chicapps.jamesarthur.extra.TO_PATH");
                        if (path == null) {
                            path = "";
                        } else {
                            // Only the last path segment is shown. For example,
                            // "/files/audio/track.mp3" becomes "track.mp3". A backslash is tried
                            // only when there is no '/', and a name with neither separator is
                            // shown whole.
                            int idx = path.lastIndexOf('/');
                            if (idx < 0) {
                                idx = path.lastIndexOf('\\');
                            }
                            if (idx >= 0) {
                                path = path.substring(idx + 1);
                            }
                        }
                        final Notification progressNotification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place rather than a second one being posted.
                        notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                }
            } else if ("did.chicapps.jamesarthur.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("did.chicapps.jamesarthur.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || audioCacheMap.contains(key)) {
                        // The status is set for any key in the map. The counter is released only
                        // for a download this service counted.
                        audioCacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        if (isCurrentFile || isPendingDownload(key)) {
                            activeDownloads--;
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("did.chicapps.jamesarthur.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("did.chicapps.jamesarthur.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || audioCacheMap.contains(key)) {
                        // Sends the downloader's message when there is one, and otherwise a
                        // generic ERROR with an empty FILE extra.
                        audioCacheMap.setStatus(key, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("did.chicapps.jamesarthur.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(key, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isPendingDownload(key)) {
                            activeDownloads--;
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded from the downloader receiver. A
     * key still in pendingDownloads releases the counter just as a finished download would.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("did.chicapps.jamesarthur.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("did.chicapps.jamesarthur.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("did.chicapps.jamesarthur.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("did.chicapps.jamesarthur.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("did.chicapps.jamesarthur.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {

                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way. Only a pending key also removes the key
                    // and decrements the counter.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("did.chicapps.jamesarthur.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("did.chicapps.jamesarthur.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update sends no broadcast of its own. It only releases
                    // the counter when the key was pending.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("did.chicapps.jamesarthur.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("did.chicapps.jamesarthur.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Lets other classes build maps of the same size as this service.
     */
    static int getDefaultCacheSize() {
        return cacheSize;
    }

    /**
     * Every call increments activeDownloads, including calls from startDownload() that end with an
     * already-cached hit or no storage. Those paths decrement it again before they return.
     */
    private void showForegroundNotification(Notification notification) {
        // The counter rises before the notification is shown, and callers must lower it again on
        // every path that does not leave a download running.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty key does nothing. A null map removes the entry for the key. The registry is
     * created on the first valid call, even when that call only removes.
     */
    public static void registerCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheRegistry.put(key, map);
            } else {
                cacheRegistry.remove(key);
            }
        }
    }

    /**
     * Stores "notfound_" + key = true in the private "AudioCacheService" preferences. apply()
     * writes to disk asynchronously. A null or empty key is ignored.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + key, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Registers the map under key before starting AudioCacheSaver, which is given only the file
     * name. A request for the name already being saved, a null map, or an empty key is dropped.
     * saveStartTime feeds lastSaveTime when SAVED arrives.
     */
    private void startSaving(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (map != null) {
                if (!key.equals(savingFileName)) {
                    final Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCacheMap(key, map);
                    intent.putExtra("did.chicapps.jamesarthur.extra.FILENAME", key);
                    savingFileName = key;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any registration, or when no map is stored
     * under the key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap map = null;
        if (key != null && key.length() > 0) {
            if (cacheRegistry != null) {
                map = cacheRegistry.get(key);
            }
        }
        return map;
    }

    /**
     * Always saves under currentFileName. While that is "", startSaving ignores the call.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, audioCacheMap);
        }
    }

    /**
     * Tells listeners the file already exists at path, so no download was started.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        final Intent successIntent = new Intent();
        successIntent.setAction("did.chicapps.jamesarthur.AudioCache.broadcast.ALREADY_IN_CACHE");
        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
        successIntent.putExtra("did.chicapps.jamesarthur.extra.FROM_URI", key);
        successIntent.putExtra("did.chicapps.jamesarthur.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(successIntent);
    }

    /**
     * Sends the status as its enum name under the STATUS extra, and the key under the FILE extra.
     */
    private void broadcastStatusChanged(String key, CacheItem.Status status) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("did.chicapps.jamesarthur.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("did.chicapps.jamesarthur.extra.STATUS", status.name());
        statusIntent.putExtra("did.chicapps.jamesarthur.extra.FILE", key);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Strict comparison. For example, with a change at t=100, a save started at 150 and another
     * change at 170, SAVED sets lastSaveTime to 150, and 170 > 150 keeps the map marked unsaved.
     * At startup both values are 0, which reads as unchanged.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and then reused. setContentText and setProgress change this shared builder, so
     * values from one notification carry into later ones unless they are set again. The
     * "audio_cache" channel it posts to is created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Saves the current map under the given name, which need not be currentFileName.
     */
    final void saveCache(String filename) {
        startSaving(filename, audioCacheMap);
    }

    /**
     * Each item setter does nothing once onDestroy has cleared the map.
     */
    public final void setItemProgress(String key, int progress) {
        if (audioCacheMap != null) {
            audioCacheMap.setProgress(key, progress);
        }
    }

    public final void setItemStatusAndProgress(String key, int progress, CacheItem.Status status) {
        if (audioCacheMap != null) {
            audioCacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (audioCacheMap != null) {
            audioCacheMap.setStatus(key, status);
        }
    }

    final void broadcastDownloaded(String key, String path) {
        final Intent successIntent = new Intent();
        successIntent.setAction("did.chicapps.jamesarthur.AudioCache.broadcast.DOWNLOADED");
        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
        successIntent.putExtra("did.chicapps.jamesarthur.extra.FROM_URI", key);
        successIntent.putExtra("did.chicapps.jamesarthur.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(successIntent);
    }

    /**
     * If the registry has no map for key, a fresh map is registered and a load is started to fill
     * it. Otherwise the registered map takes over this service's callbacks and, when merge is
     * true, absorbs the map in use. currentFileName changes last, after the map is in place.
     */
    final void switchCache(String key, boolean merge) {
        AudioCacheMap otherMap = getCacheMap(key);
        if (otherMap == null) {
            audioCacheMap = new AudioCacheMap(cacheSize, mapListener);
            audioCacheMap.statusListener = statusListener;
            registerCacheMap(key, audioCacheMap);
            loadFile(key);
        } else {
            otherMap.deleteCallback = mapListener;
            otherMap.statusListener = statusListener;
            if (merge) {
                if (audioCacheMap != null && otherMap != audioCacheMap) {
                    otherMap.merge(audioCacheMap);
                }
            }
            audioCacheMap = otherMap;
        }
        currentFileName = key;
    }

    /**
     * Returns true if the key is already pending, if the file is already cached, or if a download
     * was started. It returns false for a null or empty key, when storage is unavailable, or after
     * onDestroy. The counter rises before these checks. For example, on a cache hit it goes 0 -> 1
     * -> 0, which saves any changes and removes the notification again.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(key)) {
            return true;
        }
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        boolean pending = false;
        if (audioCacheMap != null) {
            if (key != null && key.length() > 0) {
                // A cached entry only counts when its file still exists on disk. Otherwise, as
                // with overwrite, a new download is queued.
                if (!overwrite) {
                    if (audioCacheMap.isCached(key)) {
                        String itemPath = audioCacheMap.getPath(key);
                        File itemFile = new File(itemPath);
                        if (itemFile.exists()) {
                            audioCacheMap.setStatus(key, CacheItem.Status.READY);
                            broadcastAlreadyInCache(key, itemPath);
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                            return true;
                        }
                    }
                }
                // The directory is created if missing. The new file name is stored before
                // getPath(key) is read for TO_PATH.
                if (StorageUtil.isStorageAvailable()) {
                    audioCacheMap.setStatus(key, CacheItem.Status.QUEUED);
                    pending = true;
                    File dir = new File(audioCacheMap.getDirectory());
                    dir.mkdirs();
                    String filename = audioCacheMap.createFileName(key);
                    audioCacheMap.setFileName(key, filename);
                    Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                    downloadIntent.putExtra("did.chicapps.jamesarthur.extra.FROM_URI", key);
                    downloadIntent.putExtra("did.chicapps.jamesarthur.extra.TO_PATH", audioCacheMap.getPath(key));
                    downloadIntent.putExtra("did.chicapps.jamesarthur.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("did.chicapps.jamesarthur.extra.AUTOPLAY", autoplay);
                    // Tags the download with the current cache file, so the receiver can tell
                    // whether its results still belong to the current map after a switch.
                    downloadIntent.putExtra("did.chicapps.jamesarthur.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("did.chicapps.jamesarthur.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("did.chicapps.jamesarthur.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloadIntent.putExtra("did.chicapps.jamesarthur.extra.OVERWRITE", false);
                    // The downloader is given text/html as a type it must not accept.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("did.chicapps.jamesarthur.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(downloadIntent);
                    // Recording the key marks it pending, so a repeated request returns early and
                    // the eventual result releases the counter.
                    addPendingDownload(key);
                }
            }
        }
        // Undoes this call's increment when no download was started.
        if (!pending) {
            activeDownloads--;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCacheIfChanged();
                stopForeground(true);
            }
        }
        return pending;
    }

    /**
     * Returns "" once the map is gone.
     */
    public final String getCacheDirectory() {
        if (audioCacheMap != null) {
            return audioCacheMap.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Ignores a null or empty key and the name already loading. It sets loadingFileName before
     * starting AudioCacheLoader, whose results the loader receiver matches against that name.
     */
    final void loadFile(String key) {
        if (key != null) {
            if (key.length() > 0) {
                if (!key.equals(loadingFileName)) {
                    final Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("did.chicapps.jamesarthur.extra.FILENAME", key);
                    loadingFileName = key;
                    startService(intent);
                    if (key.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    final void broadcastDeleted(String key, String path) {
        final Intent deleteIntent = new Intent();
        deleteIntent.setAction("did.chicapps.jamesarthur.AudioCache.broadcast.DELETED");
        deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deleteIntent.putExtra("did.chicapps.jamesarthur.extra.FROM_URI", key);
        deleteIntent.putExtra("did.chicapps.jamesarthur.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(deleteIntent);
    }

    /**
     * Pinning maps onto the map's downloaded flag, the same flag a finished download sets.
     */
    public final void setItemPinned(String key, boolean pinned) {
        if (audioCacheMap != null) {
            audioCacheMap.setDownloaded(key, pinned);
        }
    }

    /**
     * Generic error with an empty FILE extra and no message.
     */
    final void broadcastError() {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("did.chicapps.jamesarthur.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("did.chicapps.jamesarthur.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String key, String message) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("did.chicapps.jamesarthur.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("did.chicapps.jamesarthur.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("did.chicapps.jamesarthur.extra.FILE", key);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * False whenever the set is null, which is how an empty set is kept.
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Plain download: no overwrite, no autoplay.
     */
    public final boolean requestDownload(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true as soon as the key is cached, even though the delete runs asynchronously and
     * reports its result by broadcast. An empty path changes nothing but still returns true. A
     * file that is already missing just resets the item, without a DELETED broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        boolean success = false;
        if (audioCacheMap != null && key != null && key.length() > 0 && StorageUtil.isStorageAvailable()) {
            if (audioCacheMap.isCached(key)) {
                final String path = audioCacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean success) {
                                if (success) {
                                    audioCacheMap.setDownloaded(key, false);
                                    audioCacheMap.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        audioCacheMap.setDownloaded(key, false);
                        audioCacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                success = true;
            }
        }
        return success;
    }

    /**
     * After onDestroy these accessors return CacheItem.empty(), false, or "" instead of reading
     * the map.
     */
    public final CacheItem getCacheItem(String key) {
        if (audioCacheMap != null) {
            return audioCacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean containsItem(String key) {
        if (audioCacheMap != null) {
            return audioCacheMap.contains(key);
        } else {
            return false;
        }
    }

    public final boolean isCached(String key) {
        if (audioCacheMap != null) {
            return audioCacheMap.isCached(key);
        } else {
            return false;
        }
    }

    public final String getItemPath(String key) {
        if (audioCacheMap != null) {
            return audioCacheMap.getPath(key);
        } else {
            return "";
        }
    }

    public final String getItemFileName(String key) {
        if (audioCacheMap != null) {
            return audioCacheMap.getFileName(key);
        } else {
            return "";
        }
    }

    /**
     * These helpers all send through LocalBroadcastManager, so only receivers registered in this
     * process see them. They need onCreate to have set localBroadcastManager.
     */
    final void broadcastLoaded(String filename) {
        final Intent loadedIntent = new Intent();
        loadedIntent.setAction("did.chicapps.jamesarthur.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("did.chicapps.jamesarthur.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String filename) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("did.chicapps.jamesarthur.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("did.chicapps.jamesarthur.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    final void broadcastSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction("did.chicapps.jamesarthur.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("did.chicapps.jamesarthur.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(savedIntent);
    }

    final void broadcastDownloading(String key, String path) {
        final Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("did.chicapps.jamesarthur.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("did.chicapps.jamesarthur.extra.FROM_URI", key);
        downloadingIntent.putExtra("did.chicapps.jamesarthur.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(downloadingIntent);
    }

    /**
     * Set in onCreate, and used by every broadcast helper.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each bind returns a new LocalBinder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Creates the notification channel on API 26 and later before any notification is posted. It
     * replaces a null or EMPTY map and attaches statusListener. It registers each receiver once,
     * guarded by its null field, and resets savingFileName and loadingFileName together with their
     * receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY) {
            audioCacheMap = new AudioCacheMap(cacheSize, mapListener);
        }
        audioCacheMap.statusListener = statusListener;
        if (fileDownloaderReceiver == null) {
            final IntentFilter broadcastFilter = new IntentFilter("did.chicapps.jamesarthur.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("did.chicapps.jamesarthur.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("did.chicapps.jamesarthur.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("did.chicapps.jamesarthur.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("did.chicapps.jamesarthur.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, broadcastFilter);
        }
        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("did.chicapps.jamesarthur.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("did.chicapps.jamesarthur.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("did.chicapps.jamesarthur.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("did.chicapps.jamesarthur.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("did.chicapps.jamesarthur.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("did.chicapps.jamesarthur.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("did.chicapps.jamesarthur.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("did.chicapps.jamesarthur.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("did.chicapps.jamesarthur.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("did.chicapps.jamesarthur.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Receivers are unregistered and savingFileName is cleared before the final save. That save
     * therefore starts even if one for the same name was in flight, and its result never reaches
     * this instance. The map's callbacks are then detached, and the map is dropped.
     */
    @Override
    public void onDestroy() {
        /* broadcast receivers */
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCacheIfChanged();
        if (audioCacheMap != null) {
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteCallback = null;
        }
        audioCacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START_NOT_STICKY means the system does not recreate the service after it is killed unless
     * intents are still waiting to be delivered. START and SET_ITEM do nothing here beyond
     * starting the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("did.chicapps.jamesarthur.AudioCache.action.START")) {
        } else if (action.equals("did.chicapps.jamesarthur.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("did.chicapps.jamesarthur.extra.FILENAME");
            // An empty file name falls back to currentFileName. With ONLY_IF_CHANGED, the save
            // happens only when hasUnsavedChanges is true.
            if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                key = currentFileName;
            }
            if (!intent.getBooleanExtra("did.chicapps.jamesarthur.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(key);
            }
        } else if (action.equals("did.chicapps.jamesarthur.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("did.chicapps.jamesarthur.extra.FILENAME");
            // LOAD_CACHE uses the same fallback, and loadFile then ignores an empty or
            // already-loading name.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadFile(filename);
        } else if (action.equals("did.chicapps.jamesarthur.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("did.chicapps.jamesarthur.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("did.chicapps.jamesarthur.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("did.chicapps.jamesarthur.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("did.chicapps.jamesarthur.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("did.chicapps.jamesarthur.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("did.chicapps.jamesarthur.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("did.chicapps.jamesarthur.extra.FROM_URI");
            deleteCachedFile(key);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind on later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
