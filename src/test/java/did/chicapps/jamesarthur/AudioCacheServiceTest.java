/*
 * Tests AudioCacheService's download, delete, bound calls and least-recently-used eviction under
 * Robolectric, and holds the helpers AudioCacheFilesTest imports. serve starts a local HTTP server
 * before each test, and uri turns a path into the full URL that doubles as the cache key. download
 * wraps that key in a DOWNLOAD intent for the AppHost to send, and body gives the bytes each path
 * serves, so a downloaded file can be compared byte for byte. Results are read from the broadcasts
 * the host records and from the host's cache service.
 */
package did.chicapps.jamesarthur;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra name the tests read or set; AudioCacheFilesTest imports it too.
     */
    static final String EXTRA = "did.chicapps.jamesarthur.extra.";
    private final AppHost host = new AppHost();
    private HttpServer server;

    /**
     * Serves each path's own bytes as audio/mpeg on this machine; a .html path as text/html, a
     * path under /missing as 404.
     */
    static HttpServer serve() throws IOException {
        // Port 0 lets the system pick a free port, which uri reads back; a backlog of 0 takes the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = body(path);
            // A .html path answers as text/html, so a download of it is refused for its content
            // type.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The body length is sent as a fixed Content-Length, 15 for /a.mp3 ("audio of " is 9
            // bytes, the path 6), and a 404 still carries a body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static byte[] body(String path) {
        return ("audio of " + path).getBytes(StandardCharsets.UTF_8);
    }

    static String uri(HttpServer server, String path) {
        // The host must be the address serve binds; the whole URL is used as the cache key.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static Intent download(AppHost host, String key) {
        return host.intent("AudioCacheService", "did.chicapps.jamesarthur.AudioCache.action.DOWNLOAD", EXTRA + "FROM_URI=" + key);
    }

    @Before
    public void startServer() throws IOException {
        server = serve();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadFetchesTheTrackOnceAndAutoplays() throws Exception {
        String key = uri(server, "/a.mp3");
        // Its "autoplay" action is later found as the first broadcast intent the shadow recorded
        // for the app, showing the service sent it.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = download(host, key).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        host.send(download);

        assertEquals(1, host.broadcasts("FileDownloader.broadcast.DOWNLOADING").size());
        assertEquals(1, host.broadcasts(".AudioCache.broadcast.DOWNLOADING").size());
        String path = host.broadcasts(".AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH");
        assertEquals(host.cache.getItemPath(key), path);
        assertArrayEquals(body("/a.mp3"), Files.readAllBytes(new File(path).toPath()));
        assertTrue(host.cache.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, host.cache.getCacheItem(key).status);
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertFalse(host.broadcasts("FileDownloader.broadcast.PROGRESS").isEmpty());

        // The same intent again must be answered with ALREADY_IN_CACHE and the same path, and the
        // DOWNLOADING count staying at 1 shows nothing was fetched twice.
        host.send(download);
        assertEquals(path, host.broadcasts("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, host.broadcasts("FileDownloader.broadcast.DOWNLOADING").size());
        // host.cache is the service itself, and once the work ends it has left the foreground.
        assertTrue(shadowOf(host.cache).isForegroundStopped());
    }

    @Test
    public void refusedOrFailedDownloadIsAnErrorAndLeavesNoFile() throws Exception {
        String[] keys = {uri(server, "/page.html"), uri(server, "/missing/b.mp3")};
        for (String key : keys) {
            host.send(download(host, key));
            assertEquals(CacheItem.Status.ERROR, host.cache.getCacheItem(key).status);
            // Neither failure may leave a file at the item's path.
            assertFalse(new File(host.cache.getItemPath(key)).exists());
        }
        assertTrue(host.broadcasts("FileDownloader.broadcast.ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // ERROR broadcasts come in loop order, so index 1 belongs to the 404.
        assertEquals(keys[1], host.broadcasts(".AudioCache.broadcast.ERROR").get(1).getStringExtra(EXTRA + "FILE"));
        assertEquals(0, host.broadcasts("FileDownloader.broadcast.DOWNLOADED").size());
    }

    @Test
    public void noStorageOrNoKeyStartsNothing() throws Exception {
        // An empty key, then a real key with external storage removed: neither may reach the
        // downloader.
        host.send(download(host, ""));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.send(download(host, uri(server, "/a.mp3")));
        assertEquals(0, host.broadcasts("FileDownloader.broadcast.DOWNLOADING").size());
        assertTrue(shadowOf(host.cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileOrSaysWhyNot() throws Exception {
        String key = uri(server, "/a.mp3");
        String locked = uri(server, "/b.mp3");
        host.send(download(host, key));
        host.send(download(host, locked));
        String path = host.cache.getItemPath(key);
        // A directory that is not empty can't be deleted, even by root.
        File lockedFile = new File(host.cache.getItemPath(locked));
        // Swaps the downloaded file for a directory holding a subdirectory so the service's delete
        // of that path fails; both steps must succeed for the setup to hold.
        assertTrue(lockedFile.delete() && new File(lockedFile, "inside").mkdirs());

        host.send(host.intent("AudioCacheService", "did.chicapps.jamesarthur.AudioCache.action.DELETE", EXTRA + "FROM_URI=" + key));
        host.send(host.intent("AudioCacheService", "did.chicapps.jamesarthur.AudioCache.action.DELETE", EXTRA + "FROM_URI=" + locked));

        assertFalse(new File(path).exists());
        assertFalse(host.cache.isCached(key));
        // The entry stays in the map as READY but is no longer cached.
        assertEquals(CacheItem.Status.READY, host.cache.getCacheItem(key).status);
        Intent deleted = host.broadcasts("DELETED").get(0);
        assertEquals(key, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, host.broadcasts("DELETED").size());
        Intent error = host.broadcasts(".AudioCache.broadcast.ERROR").get(0);
        // The failure's message is "Unable to delete " plus the absolute path, and the entry stays
        // cached.
        assertEquals("Unable to delete " + lockedFile.getAbsolutePath(), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(host.cache.isCached(locked));
    }

    @Test
    public void boundCallsChangeTheMapAndBroadcastEachStatusChange() throws Exception {
        String key = uri(server, "/c.mp3");
        // Bound calls take their arguments as strings: the key, the progress 40 and the status
        // name.
        host.call("setItemStatusAndProgress", key, "40", "DOWNLOADING");
        host.call("setItemPinned", key, "true");

        assertTrue(host.cache.containsItem(key));
        // Pinning marks the entry cached even though no file was downloaded, which is why its file
        // name is still empty below.
        assertTrue(host.cache.isCached(key));
        assertEquals(40, host.cache.getCacheItem(key).progress);
        Intent change = host.broadcasts("STATUS_CHANGE").get(0);
        assertEquals(key, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("", host.cache.getItemFileName(key));
    }

    @Test
    public void pastItsCapacityTheMapDropsTheLeastRecentlyUsedEntryAndItsFile() throws Exception {
        String first = uri(server, "/first.mp3");
        host.send(download(host, first));
        String path = host.cache.getItemPath(first);
        // With a capacity of N this adds N new keys after first, giving N + 1 entries, so first,
        // the least recently used, is the one dropped.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            host.cache.setItemStatus("key" + i, CacheItem.Status.QUEUED);
        }
        // Lets the eviction's file delete and DELETED broadcast finish before the checks.
        host.settle();

        assertFalse(host.cache.containsItem(first));
        assertFalse(new File(path).exists());
        assertEquals(first, host.broadcasts("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
    }
}
