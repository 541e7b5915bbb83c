/*
 * doInBackground keeps url and errorCode in fields, which onPostExecute reads to call the
 * callback, so each instance serves one lookup. The code is -1 for any IOException (a malformed
 * URL included), -2 for a status other than 200, and -3 when LookupResult.parse returns null. A
 * successful lookup leaves errorCode at 0, and only then is onError skipped.
 */
package com.rentarix.axc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream server's status page (7.html on the stream's host and port) and hands the
 * result to the callback: the error first when the lookup fails, then the result, which is
 * LookupResult.empty() on failure.
 */
class ShoutcastLookupTask extends InfoTask<String, LookupResult> {
    private final ResultListener.ResultCallback callback;
    private String url;
    private int errorCode;

    ShoutcastLookupTask(ResultListener.ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LookupResult doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Status pages are served to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // getResponseCode sends the request. Any status but 200 gives -2 and the body is
                // never read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -2;
                    return null;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // Reading stops at end of stream, on cancel, or once 65536 bytes are held. The
                    // check comes before the write, so the body can pass that size by less than
                    // one 4096-byte buffer.
                    for (int n; (n = in.read(buffer)) > 0 && body.size() < 65536 && !isCancelled(); ) {
                        body.write(buffer, 0, n);
                    }
                }
                // A body cut short by cancel or by the size limit is still parsed.
                LookupResult result = LookupResult.parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
                if (result == null) {
                    errorCode = -3;
                }
                return result;
            } finally {
                // This runs on every way out of the inner try, the -2 and -3 returns included.
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -1;
            return null;
        }
    }

    @Override
    protected void onPostExecute(LookupResult result) {
        if (result == null) {
            callback.onError(url, errorCode);
        }
        callback.onResult(result != null ? result : LookupResult.empty());
    }
}
