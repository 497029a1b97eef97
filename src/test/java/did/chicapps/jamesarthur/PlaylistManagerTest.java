/*
 * Tests PlaylistManager's load, expand, save and cancel commands under Robolectric. Each test
 * writes a playlist with Playlist.PlaylistStore and sends intents through an AppHost. It then
 * checks the playlist the manager holds statically, the one AudioService holds, and the STATUS or
 * other extras of the broadcasts the host records. The load helper saves under the name before
 * loading, so it overwrites any file already of that name.
 */
package did.chicapps.jamesarthur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String MANAGER = "PlaylistManager";
    /**
     * Actions and extras use different prefixes, so these two constants are not interchangeable.
     */
    private static final String ACTION = "did.chicapps.jamesarthur.Audioplayer_1597491514_61fcbb31eb.PlaylistManager.action.";
    private static final String EXTRA = "did.chicapps.jamesarthur.PlaylistManager.extra.";
    private final AppHost host = new AppHost();

    /**
     * A saved playlist with one track, playing at 5 s, and loads it.
     */
    private Playlist load(String filename) throws Exception {
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.id = "p1";
        store.title = "Songs";
        store.tracks.add(new Playlist.Track("one.mp3", "One", "First", "audio"));
        store.currentPosition = 5000;
        store.save(host.app, filename);
        host.send(PlaylistManager.createLoadIntent(host.app, filename));
        return PlaylistManager.getLoadedPlaylist();
    }

    private String status(String broadcast, int index) {
        return host.broadcasts(broadcast).get(index).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadGivesThePlaylistToItsReadersAndThePlayer() throws Exception {
        Playlist playlist = load("list");

        assertEquals("p1", host.broadcasts("PLAYLIST_LOADED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("One", playlist.tracks.get(0).title);
        assertEquals(5000, playlist.currentPosition);
        // The player is handed the same object, not a copy.
        assertSame(playlist, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));
    }

    @Test
    public void staleMissingOrUnnamedFileIsNotLoaded() throws Exception {
        load("old");
        // Waits so the file is at least 10 ms old when it is loaded with a maximum age of 1 ms,
        // making it STALE.
        Thread.sleep(10);
        host.send(host.intent(MANAGER, ACTION + "LOAD", EXTRA + "FILENAME=old", EXTRA + "MAX_AGE_MILLISECS=1L"));
        host.send(PlaylistManager.createLoadIntent(host.app, "absent"));
        // An empty name is not a PLAYLIST_NOT_LOADED case but an ERROR_LOADING error.
        host.send(PlaylistManager.createLoadIntent(host.app, ""));

        assertEquals("STALE", status("PLAYLIST_NOT_LOADED", 0));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED", 1));
        assertEquals("ERROR_LOADING", status("PlaylistManager.broadcast.ERROR", 0));
    }

    @Test
    public void expandAddsTheResourceTracksAndSaves() throws Exception {
        Playlist before = load("list");
        // The arrays are named by resource reference; the one loaded track plus those from the
        // arrays must come to the 3 checked below.
        host.send(host.intent(MANAGER, ACTION + "EXPAND", EXTRA + "FILES_RES_ID=@array/playlist_files",
                EXTRA + "TITLES_RES_ID=@array/playlist_titles", EXTRA + "DESCRIPTIONS_RES_ID=@array/playlist_descriptions",
                EXTRA + "TRACK_TYPES_RES_ID=@array/playlist_track_types", EXTRA + "SAVE_AFTER_EXPANDING=true", EXTRA + "FILENAME=expanded"));

        Playlist expanded = PlaylistManager.getLoadedPlaylist();
        assertEquals(3, expanded.tracks.size());
        assertEquals("Outro", expanded.tracks.get(2).title);
        assertEquals(5000, expanded.currentPosition);
        // Expanding builds a new playlist: the one loaded before keeps its single track, and the
        // player still holds it.
        assertEquals(1, before.tracks.size());
        assertSame(before, AudioService.playlist);
        assertEquals("p1", host.broadcasts("PLAYLIST_EXPANDED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("expanded", host.broadcasts("PLAYLIST_SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // Reads the saved file back on its own to show that expand's save reached storage.
        Playlist.PlaylistStore saved = new Playlist.PlaylistStore();
        saved.load(host.app, "expanded");
        assertEquals(3, saved.tracks.size());
    }

    @Test
    public void expandWithNoPlaylistIsAnError() throws Exception {
        // With no playlist held, EXPAND has nothing to work on.
        PlaylistManager.setLoadedPlaylist(null);
        host.send(host.intent(MANAGER, ACTION + "EXPAND"));
        assertEquals("ERROR_EXPANDING", status("PlaylistManager.broadcast.ERROR", 0));
    }

    @Test
    public void saveWritesTheLoadedPlaylistAndNeedsAName() throws Exception {
        load("list");
        host.send(host.intent(MANAGER, ACTION + "SAVE", EXTRA + "FILENAME=copy"));
        // An empty file name gives ERROR_SAVING instead of a save.
        host.send(host.intent(MANAGER, ACTION + "SAVE", EXTRA + "FILENAME="));

        assertEquals("copy", host.broadcasts("PLAYLIST_SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("ERROR_SAVING", status("PlaylistManager.broadcast.ERROR", 0));
        assertEquals("p1", load("copy").id);
    }

    @Test
    public void cancelCutsShortTheLoadAndExpandInHand() throws Exception {
        load("list");
        ServiceController<PlaylistManager> manager =
                Robolectric.buildService(PlaylistManager.class).create();
        // The service's worker looper is a private field, read by reflection so it can be paused.
        Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
        shadowOf(worker).pause();
        manager.withIntent(PlaylistManager.createLoadIntent(host.app, "list")).startCommand(0, 1);
        manager.withIntent(host.intent(MANAGER, ACTION + "EXPAND")).startCommand(0, 2);
        // With the worker paused, LOAD, EXPAND and CANCEL all arrive before either job runs; after
        // unPause both jobs must report cancellation, in the order they were queued.
        manager.withIntent(host.intent(MANAGER, ACTION + "CANCEL")).startCommand(0, 3);
        shadowOf(worker).unPause();
        host.settle();

        assertEquals("CANCELLED_LOADING", status("PlaylistManager.broadcast.ERROR", 0));
        assertEquals("CANCELLED_EXPANDING", status("PlaylistManager.broadcast.ERROR", 1));
    }
}
