/*
 * Tests AudioCacheService against a local HttpServer, running the downloader, saver and loader
 * IntentServices on the test thread instead of their workers. Each test drives the service through
 * onStartCommand and takes the starts it queues from Robolectric one at a time. Results are judged
 * by the newest matching broadcast and by the service's status, path and cached queries. /slow.mp3
 * calls midway from the server's handler thread, which is how a CANCEL lands in the middle of a
 * transfer. Deletes run off the test thread, so awaitDeleted polls for their reply.
 */
package com.mivorio.dev137436.app344456;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by every action and extra name these tests build.
     */
    private static final String P = "com.mivorio.dev137436.app344456.";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * Set by the test thread and run on the server's handler thread, hence volatile.
     */
    private volatile Runnable midway;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** /page.mp3 is HTML; /slow.mp3 runs midway after its first 4096 bytes; others are 10000 bytes of audio. */
    private void serve(HttpExchange ex) throws java.io.IOException {
        boolean html = ex.getRequestURI().getPath().equals("/page.mp3");
        ex.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
        // A length of 0 makes HttpServer send the body chunked, without a Content-Length header.
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(new byte[4096]);
            // Flushing pushes the first 4096 bytes to the client before midway runs, so the
            // download is in progress when it fires.
            out.flush();
            if (ex.getRequestURI().getPath().equals("/slow.mp3")) {
                midway.run();
            }
            // 4096 plus 5904 makes the 10000 bytes the tests expect; a request for /slow.mp3 needs
            // midway set beforehand.
            out.write(new byte[5904]);
        }
    }

    private static Intent intent(String action, String uri) {
        // No component is set, because these intents go straight to
        // AudioCacheService.onStartCommand.
        return new Intent(P + action).putExtra(P + "extra.FROM_URI", uri);
    }

    private AudioCacheService cacheService() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /** Runs a started IntentService's work on this thread, as its worker would. */
    private void run(Intent i) {
        // The worker class is chosen by the component name's suffix; any name that is neither
        // downloader nor saver runs as AudioCacheLoader.
        String name = i.getComponent().getClassName();
        if (name.endsWith("FileDownloader")) {
            Robolectric.buildService(FileDownloader.class, i).create().get().onHandleIntent(i);
        } else if (name.endsWith("AudioCacheSaver")) {
            Robolectric.buildService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
        } else {
            Robolectric.buildService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
        }
        // Idling the main looper delivers the broadcasts the worker sent, so the service's state
        // reflects them before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        // Each call removes and returns the oldest start not yet read, or null when none is left.
        return shadowOf(app).getNextStartedService();
    }

    private Intent sent(String action) {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // Searched newest first, so a repeated broadcast yields its latest copy; null when none
        // was sent.
        for (int i = all.size() - 1; i >= 0; i--) {
            if ((P + action).equals(all.get(i).getAction())) {
                return all.get(i);
            }
        }
        return null;
    }

    @Test
    public void downloadFillsTheCacheOnce() throws Exception {
        AudioCacheService svc = cacheService();
        String url = base + "/audio/a.mp3";
        svc.onStartCommand(intent("AudioCache.action.DOWNLOAD", url), 0, 1);
        // The status is QUEUED straight after the request, before any downloader has run.
        assertEquals(CacheItem.ItemStatus.QUEUED, svc.getStatus(url));
        Intent download = nextStarted();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        run(download);

        assertEquals(url, sent("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
        // The reported total is the full 10000 bytes the server sent.
        assertEquals(10000, sent("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.TOTAL_BYTES", 0));
        Intent done = sent("AudioCache.broadcast.DOWNLOADED");
        File file = new File(done.getStringExtra(P + "extra.TO_PATH"));
        // The file lands at the path the service keeps for the URL.
        assertEquals(svc.getFilePath(url), file.getPath());
        assertEquals(10000, file.length());
        assertTrue(svc.isCached(url));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, svc.getStatus(url));

        svc.onStartCommand(intent("AudioCache.action.DOWNLOAD", url), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // A second plain DOWNLOAD of a cached URL only answers ALREADY_IN_CACHE and starts no
        // downloader.
        assertNotNull(sent("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertNull(nextStarted());
        // with OVERWRITE the file is fetched again and replaced
        assertTrue(file.delete() && file.createNewFile());
        svc.onStartCommand(intent("AudioCache.action.DOWNLOAD", url).putExtra(P + "extra.OVERWRITE", true), 0, 3);
        run(nextStarted());
        assertEquals(10000, file.length());

        // a CANCEL reaching a fresh downloader after the download is no download request
        run(new Intent(app, FileDownloader.class).setAction(P + "FileDownloader.action.CANCEL")
                .putExtra(P + "extra.FROM_URI", url));
        // A downloader with no download of its own raises no error on CANCEL, and the cached entry
        // stays.
        assertNull(sent("FileDownloader.broadcast.ERROR"));
        assertTrue(svc.isCached(url));
    }

    @Test
    public void htmlOrUnreachableLinkEndsInError() throws Exception {
        AudioCacheService svc = cacheService();
        String html = base + "/page.mp3";
        svc.onStartCommand(intent("AudioCache.action.DOWNLOAD", html), 0, 1);
        // The .mp3 name is not enough: a text/html Content-Type ends the download in ERROR.
        run(nextStarted());
        assertEquals(CacheItem.ItemStatus.ERROR, svc.getStatus(html));
        assertFalse(svc.isCached(html));
        assertNotNull(sent("AudioCache.broadcast.ERROR"));

        int port;
        // Binding a socket to port 0 and then closing it yields a port that nothing listens on.
        try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + port + "/b.mp3";
        svc.onStartCommand(intent("AudioCache.action.DOWNLOAD", unreachable), 0, 2);
        run(nextStarted());
        assertEquals(CacheItem.ItemStatus.ERROR, svc.getStatus(unreachable));
        // The failure shows both in the service's status and in the downloader's own ERROR
        // broadcast, which carries the URL.
        assertEquals(unreachable, sent("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void cancelWhileDownloadingEndsCancelled() throws Exception {
        AudioCacheService svc = cacheService();
        String url = base + "/slow.mp3";
        svc.onStartCommand(intent("AudioCache.action.DOWNLOAD", url), 0, 1);
        Intent download = nextStarted();
        // The downloader is built here rather than through run(), so midway can reach the same
        // instance.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        // Sent from the server thread after 4096 bytes, the CANCEL reaches the downloader while
        // onHandleIntent is still reading on the test thread.
        midway = () -> downloader.onStartCommand(new Intent(app, FileDownloader.class)
                .setAction(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", url), 0, 2);
        downloader.onHandleIntent(download);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(sent("FileDownloader.broadcast.CANCELLED"));
        assertNull(sent("FileDownloader.broadcast.DOWNLOADED"));
        assertEquals(CacheItem.ItemStatus.CANCELLED, svc.getStatus(url));
        assertFalse(svc.isCached(url));
        // no partial file is left to pass for a download later
        assertFalse(new File(svc.getFilePath(url)).exists());
    }

    /** Lets the background delete finish and its result arrive on the main looper. */
    private void awaitDeleted() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds; on timeout it just returns, and the
        // assertion that follows fails.
        for (int i = 0; i < 500 && sent("AudioCache.broadcast.DELETED") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService svc = cacheService();
        String url = base + "/audio/c.mp3";
        // A real empty file at the service's own path is registered as downloaded, so DELETE has
        // something to remove.
        File file = new File(svc.makePath(url));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        svc.setPath(url, file.getPath());
        svc.setDownloaded(url, true);

        svc.onStartCommand(intent("AudioCache.action.DELETE", url), 0, 1);
        awaitDeleted();
        assertEquals(file.getPath(), sent("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(svc.isCached(url));
        // Deletion returns the entry to READY.
        assertEquals(CacheItem.ItemStatus.READY, svc.getStatus(url));

        // a delete that ends after the service is destroyed still reports DELETED
        new FileOutputStream(file).close();
        svc.setDownloaded(url, true);
        // Clearing the earlier DELETED keeps awaitDeleted from returning at once.
        shadowOf(app).clearBroadcastIntents();
        svc.onStartCommand(intent("AudioCache.action.DELETE", url), 0, 2);
        // onDestroy comes straight after the start, while the delete may still be running in the
        // background.
        svc.onDestroy();
        awaitDeleted();
        assertNotNull(sent("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
    }

    @Test
    public void savedCacheLoadsInANewServiceAndIsSavedBackOnDestroy() throws Exception {
        AudioCacheService first = cacheService();
        String a = base + "/a.mp3";
        String b = base + "/b.mp3";
        first.setPath(a, first.makePath(a));
        first.setDownloaded(a, true);
        // a carries a position of 42 and b only an ERROR status, so both kinds of state are
        // checked across the round trip.
        first.setStatus(a, 42, CacheItem.ItemStatus.DOWNLOADED);
        first.setStatus(b, CacheItem.ItemStatus.ERROR);
        assertFalse(first.makePath(a).equals(first.makePath(b)));

        first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "t.dat"), 0, 1);
        first.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "t.dat"), 0, 2);
        Intent save = nextStarted();
        assertNull(nextStarted()); // the load waits for the save
        // Running the save lets its SAVED broadcast release the waiting load.
        run(save);
        assertEquals("t.dat", sent("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(AudioCacheLoader.class.getName(), nextStarted().getComponent().getClassName());

        // A fresh instance shows that the state comes from the file and not from memory.
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "t.dat"), 0, 1);
        run(nextStarted());
        assertNotNull(sent("AudioCache.broadcast.LOADED"));
        assertTrue(second.isCached(a));
        assertEquals(first.makePath(a), second.getFilePath(a));
        assertEquals(42, second.getItem(a).position);
        // Statuses come back as saved, and b, never downloaded, is still not cached.
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, second.getStatus(a));
        assertEquals(CacheItem.ItemStatus.ERROR, second.getStatus(b));
        assertFalse(second.isCached(b));

        second.onDestroy();
        // Destroying the service starts a saver that writes back to the file it loaded from.
        Intent saveBack = nextStarted();
        assertEquals(AudioCacheSaver.class.getName(), saveBack.getComponent().getClassName());
        assertEquals("t.dat", saveBack.getStringExtra(P + "extra.FILENAME"));

        // a file that is not there yet loads as an empty cache; one that can't be read is an ERROR
        run(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "missing.dat"));
        Intent empty = sent("AudioCacheLoader.broadcast.LOADED");
        assertEquals("missing.dat", empty.getStringExtra(P + "extra.FILENAME"));
        // The reply is the loader's own LOADED, with an empty map rather than no map.
        assertTrue(((AudioCacheMap) empty.getParcelableExtra(P + "extra.AUDIO_CACHE")).items.isEmpty());
        // Mode 0 is Context.MODE_PRIVATE; the file holds plain text, not a saved cache.
        try (OutputStream out = app.openFileOutput("bad.dat", 0)) {
            out.write("not a cache".getBytes());
        }
        run(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "bad.dat"));
        assertEquals("bad.dat", sent("AudioCacheLoader.broadcast.ERROR").getStringExtra(P + "extra.FILENAME"));

        // a LOADED without its map leaves the service on empty defaults
        AudioCacheService third = cacheService();
        third.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "u.dat"), 0, 1);
        // Sent by hand in place of the loader, with the same filename but no AUDIO_CACHE extra.
        app.sendBroadcast(new Intent(P + "AudioCacheLoader.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FILENAME", "u.dat"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("u.dat", sent("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        // a was saved only by another instance, and this service has loaded nothing.
        assertFalse(third.isCached(a));
    }

    @Test
    public void downloaderAloneChecksItsParametersAndNamesFilesInAFolder() {
        String url = base + "/audio/song.mp3";
        File folder = app.getFilesDir();
        String invalid = app.getString(R.string.error_invalid_parameters);
        // Without FROM_URI the downloader refuses with the invalid-parameters message.
        run(new Intent(app, FileDownloader.class).putExtra(P + "extra.TO_PATH", folder.getPath()));
        assertEquals(invalid, sent("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // Cleared so the next check can't pass on this error.
        shadowOf(app).clearBroadcastIntents();
        // Without TO_PATH it refuses in the same way.
        run(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url));
        assertEquals(invalid, sent("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        run(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TO_PATH", folder.getPath()));
        // When TO_PATH is a folder, the file is named after the URL's last path segment.
        File file = new File(folder, "song.mp3");
        assertEquals(file.getPath(), sent("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(10000, file.length());
    }
}
