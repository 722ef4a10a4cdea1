/*
 * Downloads over HttpURLConnection in three steps that callers chain. openConnection builds a
 * connection that follows redirects, with timeouts, an optional Accept header and extra headers.
 * hasUnacceptableContentType checks the response's MIME type against a list. download copies the
 * body to a file in 4096-byte chunks and reports to a ProgressListener after each chunk. download
 * always disconnects the connection, and deletes the file unless the body was read to its end.
 */
package com.mivorio.dev137436.app344456;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Plain HttpURLConnection downloads: open with headers and timeouts, vet the content type, and
 * stream the body into a file in chunks.
 */
public final class DownloadHelper {
    /**
     * Both methods are called once per chunk written, with onBytesWritten first and given the
     * chunk's size.
     */
    public interface ProgressListener {
        void onBytesWritten(long bytesWritten);

        /** Gets the bytes transferred so far; true stops the transfer. */
        boolean onProgress(long transferred);
    }

    private DownloadHelper() {
    }

    public static HttpURLConnection openConnection(String uri, String acceptHeader, Map<String, String> headers,
            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            conn.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                // These headers are applied after Accept, so an "Accept" entry in the map replaces
                // acceptHeader.
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        return conn;
    }

    /** True when the response's MIME type (parameters ignored) is one of the given types. */
    public static boolean hasUnacceptableContentType(HttpURLConnection conn, Collection<String> types) {
        String type = conn.getContentType();
        // A response with no Content-Type header is never rejected.
        if (type == null) {
            return false;
        }
        // For example, "Text/HTML; charset=utf-8" becomes "text/html" and matches a listed
        // "TEXT/HTML".
        type = type.split(";")[0].trim().toLowerCase(Locale.US);
        for (String t : types) {
            if (type.equals(t.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /** A transfer that is stopped or fails leaves no partial file to pass for a download. */
    public static void download(HttpURLConnection conn, File file, ProgressListener listener) throws IOException {
        try (InputStream in = conn.getInputStream()) {
            boolean complete = false;
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[4096];
                long transferred = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    transferred += n;
                    listener.onBytesWritten(n);
                    if (listener.onProgress(transferred)) {
                        break;
                    }
                }
                // n is -1 only when the read loop ran out of data. After a break from onProgress
                // it still holds the last chunk's size, so the file counts as incomplete.
                complete = n == -1;
            } finally {
                out.close();
                if (!complete) {
                    // An exception from read or write also lands here with complete false. The
                    // result of delete is ignored.
                    file.delete();
                }
            }
        } finally {
            conn.disconnect();
        }
    }
}
