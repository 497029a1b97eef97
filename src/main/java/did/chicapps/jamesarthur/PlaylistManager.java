/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome by local broadcast. Each step records a PlaylistStatus in memory and in shared
 * preferences, so other components can poll it through readStatus and the isLoading, isExpanding
 * and isSaving helpers. The current playlist is a static field: a load replaces it, an expand
 * builds a larger playlist from it plus string-array resources, and a save writes it out. Cancel
 * intents are handled in onStartCommand on the main thread, so they can flag a running store or
 * expander while onHandleIntent is busy.
 */
package did.chicapps.jamesarthur;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    private static final String PACKAGE = "did.chicapps.jamesarthur.Audioplayer_1597491514_61fcbb31eb";
    private static final String PREFS_NAME = "did.chicapps.jamesarthur.Audioplayer_1597491514_61fcbb31eb.PlaylistManager";
    private static final String ACTION_LOAD = PACKAGE + ".PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = PACKAGE + ".PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = PACKAGE + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE + ".PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "did.chicapps.jamesarthur.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "did.chicapps.jamesarthur.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "did.chicapps.jamesarthur.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "did.chicapps.jamesarthur.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "did.chicapps.jamesarthur.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "did.chicapps.jamesarthur.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "did.chicapps.jamesarthur.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "did.chicapps.jamesarthur.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "did.chicapps.jamesarthur.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE + ".PlaylistManager.broadcast.ERROR";
    private static final String STATUS_PERSISTENCE_KEY = "STATUS";
    /**
     * 86,400,000 ms, one day, which fits in an int before widening to long; used only when a load
     * intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MS = 24 * 60 * 60 * 1000;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it stays set for this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    private volatile Playlist.PlaylistStore store;
    /**
     * Static so the playlist outlives the service instance between intents; expand and save both
     * read it, and load and expand replace it.
     */
    private static Playlist loadedPlaylist;
    private volatile Playlist.PlaylistExpander expander;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any stored playlist that
     * loads without failure is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null unless the store loads, is not cancelled or failed, and passes the age check.
     * Example: with a max age of 86,400,000 and a store timestamp 100,000,000 ms before the start,
     * the playlist is STALE. A timestamp in the future gives a negative age, which is also STALE.
     * A cancelled store sets no status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        store = new Playlist.PlaylistStore();
        try {
            long started = System.currentTimeMillis();
            store.load(this, filename);
            if (!store.isCancelled() && store.state != Playlist.PlaylistStore.StoreState.FAILED) {
                // Age is measured from before the load starts, so time spent reading the file does
                // not count against the limit.
                long age = started - store.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(store, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist and
                    // broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (store.state == Playlist.PlaylistStore.StoreState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Static so any context can poll the status without the service running; with no stored key
     * the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PERSISTENCE_KEY)) {
            // The stored string is a constant name written by persistStatus, so valueOf maps it
            // back to the same enum value.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PERSISTENCE_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getKeyPrefix() {
        return PREFS_NAME + ".";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast
     * that carries no playlist id.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;

        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing the shared store field lets onStartCommand reach the saving store; onDestroy
        // leaves it alone while the status is SAVING.
        store = new Playlist.PlaylistStore(playlist);
        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change is both kept in memory and persisted, and callers set the status before
     * broadcasting, so receivers that call readStatus see the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_PERSISTENCE_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is on disk before this method
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell which failure or cancellation occurred; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        // EXPANDING counts as saving here as well.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast helper can rely on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A pending or running load is marked cancelled when the service is destroyed, but not
        // while the status is SAVING, so an ongoing save is left to finish.
        if (status != PlaylistStatus.SAVING
                && store != null
                && (store.state == Playlist.PlaylistStore.StoreState.PENDING
                || store.state == Playlist.PlaylistStore.StoreState.RUNNING)) {
            store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                    || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so even a rejected request
                // changes the persisted status.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent always carry 0; the one-day default applies only
                // when the extra is absent.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMs);

                // Cancellation is checked after the load and wins even when a playlist was
                // returned; an expander left over from an earlier expand in this instance counts
                // too.
                if (cancelled
                        || (store != null && store.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers calling getLoadedPlaylist get the
                    // new playlist.
                    loadedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING, as set by loadPlaylist.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                String expandedId = null;
                Playlist playlist = null;
                // A local snapshot keeps one playlist for the whole expansion even if the static
                // field changes meanwhile.
                Playlist currentPlaylist = loadedPlaylist;

                if (currentPlaylist != null) {
                    expandedId = currentPlaylist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename still passes this check,
                    // and savePlaylist then ends with ERROR_SAVING.
                    boolean wantToSave = !("".equals(filename))
                            &&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;

                    }

                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before building, so a cancel arriving through
                        // onStartCommand can reach it mid-build.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        String[] resFiles = res.getStringArray(filesResId);
                        String[] resTitles = res.getStringArray(titlesResId);
                        String[] resDescriptions = res.getStringArray(descriptionsResId);
                        String[] resTrackTypes = res.getStringArray(trackTypesResId);
                        // carry the current playlist's state over to the expanded one
                        expander.tracks = currentPlaylist.tracks;
                        expander.currentTrack = currentPlaylist.currentTrack;
                        expander.currentPosition = currentPlaylist.currentPosition;
                        expander.playbackMode = currentPlaylist.playbackMode;
                        playlist = expander.addTracks(resFiles, resTitles, resDescriptions, resTrackTypes).build();
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers and a following save see the
                        // expanded playlist.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);

                        if (wantToSave) {
                            // Runs after the EXPANDED broadcast; the save sends its own saved or
                            // error broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when its input
                // is rejected.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * onHandleIntent handles intents one at a time, so a cancel queued there would arrive only
     * after the job it should stop. Here it sets the flag, marks the store and expander cancelled,
     * and stops the service. The intent is still passed to super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
