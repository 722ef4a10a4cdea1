/*
 * Runs file downloads as queued intents on a background worker and reports each stage through
 * broadcasts. onStartCommand sees every intent first on the main thread, so a CANCEL request can
 * set the shared volatile cancelled flags while onHandleIntent is still busy with a download; the
 * CANCEL intent itself is then queued and dropped. onHandleIntent reads the extras, calls
 * downloadFile, and picks between CANCELLED and DOWNLOADED once it returns. downloadFile holds a
 * Wi-Fi lock around the transfer and hands a fresh ProgressReporter to DownloadHelper, whose
 * callbacks send the PROGRESS broadcasts.
 */
package com.mivorio.dev137436.app344456;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Written on the main thread and read on the worker thread, hence volatile; set by a matching
     * CANCEL or by onDestroy and read after downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * URI of the request being handled; a CANCEL carrying this same URI stops it.
     */
    private volatile String currentUri;
    /**
     * Replaced for each download so a cancel reaches the listener that DownloadHelper is calling
     * right now.
     */
    ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Listener that DownloadHelper calls during a transfer: written byte counts are summed in
     * totalBytes, and each progress call sends a broadcast unless cancelled.
     */
    private final class ProgressReporter implements DownloadHelper.ProgressListener {

        private String fromUri;
        volatile boolean cancelled;
        private long totalBytes;

        ProgressReporter(String fromUri) {
            this.fromUri = fromUri;
        }

        /**
         * Returns the cancel flag, so its caller learns of a cancel on the next progress call;
         * once cancelled no further PROGRESS broadcast goes out.
         */
        @Override
        public final boolean onProgress(long transferred) {
            if (!cancelled) {
                sendProgressBroadcast(fromUri, transferred, totalBytes);
            }
            return cancelled;
        }

        /**
         * Sums each written chunk, e.g. writes of 4096 and 1024 bytes leave totalBytes at 5120 for
         * the next broadcast.
         */
        @Override
        public final void onBytesWritten(long bytesWritten) {
            totalBytes += bytesWritten;
        }
    }

    /**
     * Resolves the target file, skips the transfer when the file exists and overwrite is false,
     * and otherwise downloads while holding a Wi-Fi lock. Returns null when an IOException occurs
     * (after an ERROR broadcast) or when fromUri or toPath is null.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        File file = null;
        if (fromUri != null && toPath != null) {
            file = new File(toPath);
            if (file.isDirectory()) {
                // The target is a directory, so take the file name from the URL
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, fileName);
            }
            // With overwrite false an existing file is returned as is, with no DOWNLOADING or
            // PROGRESS broadcasts, and onHandleIntent still reports it as DOWNLOADED.
            if (!overwrite && file.exists()) {
                return file;
            }
            WifiManager wifi = ((WifiManager) this.getSystemService(Context.WIFI_SERVICE));
            WifiManager.WifiLock lock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (lock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // however often acquire ran.
                    lock.setReferenceCounted(false);
                    try {
                        lock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // A device that refuses the lock still goes on with the download.
                        e.printStackTrace();
                    }
                }
                sendDownloadingBroadcast(fromUri, file.getAbsolutePath());
                progressReporter = new ProgressReporter(fromUri);
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection conn = DownloadHelper.openConnection(fromUri, acceptHeader, null,
                        30000, 60000);
                if (conn != null) {
                    // A listed content type fails the request like a missing file:
                    // FileNotFoundException is an IOException, so it ends in the handler below
                    // with an ERROR broadcast and a null result.
                    if (unacceptableMimeTypes != null && DownloadHelper.hasUnacceptableContentType(conn, unacceptableMimeTypes)) {
                        conn.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    DownloadHelper.download(conn, file, progressReporter);
                }
            } catch (IOException e) {
                e.printStackTrace();
                sendErrorBroadcast(fromUri, e.getMessage());
                return null;
            } finally {
                // Checking isHeld skips the release when acquire failed.
                if (null != lock && lock.isHeld()) {
                    lock.release();
                }
            }
        }
        return file;
    }

    private void sendCancelledBroadcast(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app344456.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.mivorio.dev137436.app344456.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app344456.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app344456.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app344456.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app344456.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app344456.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app344456.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev137436.app344456.extra.TOTAL_BYTES", totalBytes);
        sendBroadcast(intent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app344456.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app344456.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app344456.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev137436.app344456.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app344456.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app344456.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app344456.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Raised here too so a download still running when the service is destroyed sees the
        // cancel on its next progress call.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL was handled in onStartCommand; it is no download request
        if ("com.mivorio.dev137436.app344456.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Kept in the field so onStartCommand can match a CANCEL against it.
        currentUri = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app344456.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the request sets this to false.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app344456.extra.OVERWRITE", true);
        if (currentUri == null || toPath == null) {
            sendErrorBroadcast(currentUri, getString(R.string.error_invalid_parameters));
            return;
        }
        File f = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
        // Checked before the result, so a cancelled download reports CANCELLED even if a file came
        // back; a null result sends nothing here because, past the check above, it only comes from
        // an IOException that already sent ERROR.
        if (cancelled) {
            sendCancelledBroadcast(currentUri);
        } else if (f != null) {
            sendDownloadedBroadcast(currentUri, f.getAbsolutePath(), intent.getBooleanExtra("com.mivorio.dev137436.app344456.extra.AUTOPLAY", false));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev137436.app344456.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.FROM_URI");
                // A CANCEL without a URI stops whatever is running; with a URI it must equal
                // currentUri, and an empty string matches nothing, e.g. a CANCEL for one URI while
                // another downloads is ignored.
                if (uri == null || (uri.length() > 0 && uri.equals(currentUri))) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    sendCancelledBroadcast(currentUri);
                    stopSelf();
                }
            }
        }
        // Every intent is still passed on, so a CANCEL also reaches the queue, where
        // onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }
}
