/*
 * Handles each request fully before taking the next. The requester learns the outcome only from
 * the broadcasts, which echo the request's identifying extras so a receiver can match them up. The
 * file is written while the body streams in, with progress reported at most every
 * PROGRESS_INTERVAL_MS plus once at the end. Any IOException, from the connection, the status
 * check, the type check or the copy, takes one path: delete the target, send ERROR with the
 * exception text and stop.
 */
package did.chicapps.jamesarthur;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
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

/**
 * Fetches FROM_URI into TO_PATH, one request at a time on its worker thread, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED or ERROR as local broadcasts, each with the FROM_URI, TO_PATH
 * and AUDIO_CACHE_FILENAME it was given. A response that is not a success, or whose content type
 * is in UNACCEPTABLE_MIME_TYPES, is an ERROR and leaves no file.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "did.chicapps.jamesarthur.extra.";
    private static final String BROADCAST = "did.chicapps.jamesarthur.FileDownloader.broadcast.";
    /**
     * Limits progress broadcasts to about four per second, however small the chunks read are.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Sent before the connection opens, so a receiver hears of the download even when
        // connecting fails.
        broadcastManager.sendBroadcast(result(intent, "DOWNLOADING"));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            try {
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                int code = connection.getResponseCode();
                // Only 2xx counts as success. A 404 or a 304 becomes an IOException carrying the
                // code and message, and ends in ERROR.
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String contentType = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (contentType != null && unacceptable != null) {
                    // Parameters are cut and the case is folded: "Text/HTML; charset=utf-8"
                    // becomes "text/html". Entries in the list must therefore be lowercase bare
                    // types to match.
                    String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                    if (unacceptable.contains(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType);
                    }
                }
                // getContentLength gives -1 when the server sends no length, and that -1 goes out
                // unchanged as TOTAL_BYTES.
                long totalBytes = connection.getContentLength();
                long progressBytes = 0;
                long lastProgress = 0;
                byte[] buffer = new byte[64 * 1024];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        // lastProgress starts at 0 while uptime is already far past it, so the
                        // first chunk is always reported.
                        if (SystemClock.uptimeMillis() - lastProgress >= PROGRESS_INTERVAL_MS) {
                            lastProgress = SystemClock.uptimeMillis();
                            broadcastManager.sendBroadcast(progress(intent, progressBytes, totalBytes));
                        }
                    }
                }
                // Sent after the streams close, so the final byte count is reported even when the
                // last chunk fell inside the interval.
                broadcastManager.sendBroadcast(progress(intent, progressBytes, totalBytes));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A partial or rejected file is removed. If it was never created, the failed delete is
            // ignored.
            file.delete();
            broadcastManager.sendBroadcast(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
            return;
        }
        // Only DOWNLOADED carries the autoplay flag, default false, and the autoplay
        // PendingIntent, passed on as received.
        broadcastManager.sendBroadcast(result(intent, "DOWNLOADED")
                .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                .putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
    }

    private static Intent progress(Intent request, long progressBytes, long totalBytes) {
        return result(request, "PROGRESS")
                .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
    }

    /**
     * Every broadcast carries the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME, null where
     * the request had none.
     */
    private static Intent result(Intent request, String name) {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        broadcast.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return broadcast;
    }
}
