/*
 * Checks under Robolectric that the audio cache's entries can be written to a named file and read
 * back, and that switching to an absent file is reported. It also checks that a download finishing
 * after the current file changes is recorded in the file it started under, and that another file
 * can be merged into the current cache and deleted. Every test drives the service through its own
 * AppHost, using named calls and sent intents, and reads the results from the broadcasts the host
 * records. The local HTTP server comes from AudioCacheServiceTest.serve and runs only for the
 * length of each test.
 */
package did.chicapps.jamesarthur;

import static did.chicapps.jamesarthur.AudioCacheServiceTest.EXTRA;
import static did.chicapps.jamesarthur.AudioCacheServiceTest.download;
import static did.chicapps.jamesarthur.AudioCacheServiceTest.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private static final String SAVE_CACHE = "did.chicapps.jamesarthur.AudioCache.action.SAVE_CACHE";
    /**
     * JUnit builds a new instance for each test, so each test starts with a fresh host.
     */
    private final AppHost host = new AppHost();
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        server = AudioCacheServiceTest.serve();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void savedCacheLoadsBackWithEveryEntry() throws Exception {
        String a = uri(server, "/a.mp3");
        String b = uri(server, "/b.mp3");
        // Switches to the name first so the downloads below are recorded under it.
        host.call("switchCache", "saved", "false");
        // The service saves the current file by itself when the last running download ends.
        host.send(download(host, a));
        // The first SAVED broadcast already names the file after one download, before any explicit
        // save.
        assertEquals("saved", host.broadcasts(".AudioCache.broadcast.SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        host.send(download(host, b));
        // Read before the reload so the loaded entry can be checked to point at the same file.
        String pathA = host.cache.getItemPath(a);
        host.send(host.intent("AudioCacheService", SAVE_CACHE));
        int saved = host.broadcasts("AudioCacheSaver.broadcast.SAVED").size();
        // Nothing has changed since the save just made, so ONLY_IF_CHANGED must add no SAVED
        // broadcast and the count stays equal.
        host.send(host.intent("AudioCacheService", SAVE_CACHE, EXTRA + "ONLY_IF_CHANGED=true"));
        assertEquals(saved, host.broadcasts("AudioCacheSaver.broadcast.SAVED").size());

        // As after a restart: no map is registered under the name, so switching to it loads the file.
        AudioCacheService.registerCacheMap("saved", null);
        host.call("switchCache", "saved", "false");

        assertEquals("saved", host.broadcasts(".AudioCache.broadcast.LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.cache.isCached(a));
        assertTrue(host.cache.isCached(b));
        assertEquals(pathA, host.cache.getItemPath(a));
        assertEquals(CacheItem.Status.DOWNLOADED, host.cache.getCacheItem(b).status);
    }

    @Test
    public void switchingToAMissingFileIsAnError() throws Exception {
        host.call("switchCache", "nothing-here", "false");
        assertEquals("nothing-here", host.broadcasts("AudioCacheLoader.broadcast.FILE_NOT_FOUND").get(0).getStringExtra(EXTRA + "FILENAME"));
        // Exactly one general ERROR comes with the FILE_NOT_FOUND notice.
        assertEquals(1, host.broadcasts(".AudioCache.broadcast.ERROR").size());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        host.call("switchCache", "first", "false");
        String key = uri(server, "/a.mp3");
        host.deliver(download(host, key));
        // The switch to second comes after deliver hands the intent over and before settle lets
        // the work finish, so the entry must end up in first's file and not in the map that is now
        // current.
        host.cache.switchCache("second", false);
        host.settle();

        assertEquals(key, host.broadcasts("AudioCacheUpdater.broadcast.SAVED").get(0).getStringExtra(EXTRA + "KEY"));
        String path = host.broadcasts(".AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH");
        AudioCacheMap first = AudioCacheLoader.load(host.app, "first");
        assertTrue(first.isCached(key));
        assertEquals(path, first.getPath(key));
        assertFalse(host.cache.containsItem(key));
    }

    @Test
    public void mergeAndDeleteFoldsAFileIntoTheCurrentCache() throws Exception {
        host.call("switchCache", "old", "false");
        // Pinning alone is enough for isCached to hold, so these keys need no download.
        host.call("setItemPinned", "kept", "true");
        host.send(host.intent("AudioCacheService", SAVE_CACHE));
        host.call("switchCache", "new", "false");
        host.call("setItemPinned", "added", "true");

        // Addressed to AudioCacheLoader with no action; afterwards the merged file must be gone
        // from the app's private files and its name reported as LOADED.
        host.send(host.intent("AudioCacheLoader", null, EXTRA + "FILENAME=old", EXTRA + "MERGE_AND_DELETE=true"));

        assertTrue(host.cache.isCached("kept"));
        assertTrue(host.cache.isCached("added"));
        assertFalse(host.app.getFileStreamPath("old").exists());
        assertEquals("old", host.broadcasts(".AudioCache.broadcast.LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
    }
}
