/*
 * Fetches one HTTP resource per intent into a file on the IntentService worker thread and reports
 * the outcome by local broadcast. Data goes from the connection into a ".part" file beside
 * TO_PATH, which is then renamed onto TO_PATH, so TO_PATH only receives a finished body.
 * Broadcasts run DOWNLOADING, then any number of PROGRESS, then one of DOWNLOADED, CANCELLED or
 * ERROR. An existing file without OVERWRITE gets DOWNLOADED alone, with no connection made.
 */
package com.miletia.mongoose.sounds;

import android.content.Intent;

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
 * Downloads FROM_URI to TO_PATH over HTTP, through the map's temporary file beside it, and
 * reports each step with a local broadcast that carries back the extras it was started with.
 * Stopping the service cancels the download under way.
 */
public class FileDownloader extends CancellableIntentService {

    private static final String BROADCAST = "com.miletia.mongoose.sounds.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.miletia.mongoose.sounds.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.miletia.mongoose.sounds.extra.TO_PATH");
        File toFile = new File(toPath);
        // OVERWRITE defaults to false, so a file already at TO_PATH is reported as downloaded
        // without touching the network.
        if (!intent.getBooleanExtra("com.miletia.mongoose.sounds.extra.OVERWRITE", false) && toFile.exists()) {
            send(result(intent, BROADCAST + "DOWNLOADED"));
            return;
        }
        // This is TO_PATH plus ".part", the same name that AudioCacheMap.createTempPath gives.
        File tempFile = new File(AudioCacheMap.tempPathFor(toPath));
        HttpURLConnection connection = null;
        try {
            // Sent before connecting, so a listener sees DOWNLOADING even when the connection then
            // fails and ERROR follows.
            send(result(intent, BROADCAST + "DOWNLOADING"));
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.miletia.mongoose.sounds.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Error statuses become an IOException, so they take the same path as network
            // failures: for a 404, ERROR_MESSAGE reads "HTTP 404" followed by the server's reason
            // text.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.miletia.mongoose.sounds.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lower-cased: "Audio/MPEG; charset=x" is checked as
            // "audio/mpeg", so list entries match only when written in lower case.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength gives -1 when the server sends no length, and TOTAL_BYTES then
            // carries -1.
            long total = connection.getContentLength();
            tempFile.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long lastReport = 0;
                // cancelled is checked before each read, so a stop takes effect within one 8 KB
                // chunk.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk always reports; later reports
                    // come at most every 250 ms, and the last chunk may go unreported before
                    // DOWNLOADED.
                    if (now - lastReport >= 250) {
                        lastReport = now;
                        send(result(intent, BROADCAST + "PROGRESS")
                                .putExtra("com.miletia.mongoose.sounds.extra.PROGRESS_BYTES", done)
                                .putExtra("com.miletia.mongoose.sounds.extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // On cancel the partial file is removed and TO_PATH is left as it was, so an overwrite
            // that is cancelled keeps the old file.
            if (cancelled) {
                tempFile.delete();
                send(result(intent, BROADCAST + "CANCELLED"));
            } else if (tempFile.renameTo(toFile)) {
                send(result(intent, BROADCAST + "DOWNLOADED"));
            } else {
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            // Reached also by a rename failure, so no ".part" file is left behind after any caught
            // error; a null message is sent as the text "null".
            tempFile.delete();
            send(result(intent, BROADCAST + "ERROR")
                    .putExtra("com.miletia.mongoose.sounds.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            // Runs on every path once a connection was opened, including cancel and error.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
