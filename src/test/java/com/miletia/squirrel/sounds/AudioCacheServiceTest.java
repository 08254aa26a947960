/*
 * Tests the bound audio cache service against a local HTTP server. The server answers every path
 * with the same 100000-byte body, sends 404 for paths containing "missing" and labels ".html"
 * paths as HTML. Each test clears the recorded broadcasts and drives the service, either with
 * action intents passed to onStartCommand or through its bound methods. It then has Host run the
 * services that were started until the expected broadcast arrives. Per-URI status histories are
 * read back from STATUS_CHANGE broadcasts, and setUp must reset the broadcast manager before it
 * records.
 */
package com.miletia.squirrel.sounds;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.miletia.squirrel.sounds.Host.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action intents are this prefix plus a name such as DOWNLOAD, DELETE, SAVE_CACHE or
     * LOAD_CACHE.
     */
    private static final String ACTION = "com.miletia.squirrel.sounds.AudioCache.action.";
    private static final String BROADCAST = "com.miletia.squirrel.sounds.AudioCache.broadcast.";
    /**
     * The body is shared by every response and filled with 7s in setUp, so a byte comparison shows
     * that the stored file holds what was served rather than zeros.
     */
    private static final byte[] SOUND = new byte[100000];

    private final Context context = Host.context();
    /**
     * The paths the server was asked for, in order; tests count them to tell whether a download
     * reached the network. The handler runs on the server's threads while the test thread reads
     * the list, hence the copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private List<Intent> broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Must come before Host.record below, so the receiver registers on a fresh
        // LocalBroadcastManager instead of the one earlier tests left behind.
        Host.reset();
        Arrays.fill(SOUND, (byte) 7);
        // Port 0 lets the system choose a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A 404 still gets the full body written after it, so an error download receives data
            // and must discard it itself.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, SOUND.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(SOUND);
            }
        });
        server.start();
        // The receiver is registered once per test; helpers clear this list instead of registering
        // again.
        broadcasts = Host.record(BROADCAST, "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "ERROR");
        service = bind();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bind() {
        // The service is created but never started; start() feeds intents to onStartCommand
        // directly.
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        // onBind returns a plain IBinder, so it is cast to the ServiceBinder that hands back the
        // service instance.
        return ((ServiceBinder<AudioCacheService>) created.onBind(new Intent())).getService();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Scans the whole list and keeps the last match, so a repeated broadcast yields its newest
     * intent; returns null when there is none.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            found = intent.getAction().equals(BROADCAST + name) ? intent : found;
        }
        return found;
    }

    /**
     * Keeps only STATUS_CHANGE broadcasts whose FILE extra equals the URI, in arrival order, so
     * each test sees one item's full status sequence.
     */
    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private void start(Intent intent) {
        service.onStartCommand(intent, 0, 1);
    }

    private Intent action(String name, String uri) {
        return new Intent(ACTION + name).putExtra(EXTRA + "FROM_URI", uri);
    }

    /**
     * Clears first so a LOADED from an earlier call cannot end the wait; a file that does not
     * exist ends the wait with ERROR instead.
     */
    private void makeCurrent(String fileName) throws Exception {
        broadcasts.clear();
        service.setCurrentFile(fileName, false);
        Host.await(() -> last("LOADED") != null || last("ERROR") != null);
    }

    /**
     * Returns the DOWNLOADED broadcast, or null when the request ended in ERROR or
     * ALREADY_IN_CACHE. Tests use that null to tell the three endings apart.
     */
    private Intent download(Intent intent) throws Exception {
        broadcasts.clear();
        start(intent);
        Host.await(() -> last("DOWNLOADED") != null || last("ERROR") != null || last("ALREADY_IN_CACHE") != null);
        return last("DOWNLOADED");
    }

    private static AudioCacheMap mapOf(String... uris) {
        // Each URI is marked DOWNLOADED, so once the map is saved and loaded, its items report
        // that status.
        AudioCacheMap map = new AudioCacheMap(10, null);
        for (String uri : uris) {
            map.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
        }
        return map;
    }

    @Test
    public void setCurrentFileLoadsItsItemsAndAMissingFileIsAnError() throws Exception {
        AudioCacheSaver.save(context, "job1.cache", mapOf("http://a/x.mp3"));

        makeCurrent("job1.cache");
        assertEquals("job1.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getItem("http://a/x.mp3").status);

        // A cache file that was never written gives ERROR and no LOADED.
        makeCurrent("job1-missing.cache");
        assertNull(last("LOADED"));
        assertNotNull(last("ERROR"));
    }

    @Test
    public void downloadStoresTheServedSoundAndSavesTheCache() throws Exception {
        makeCurrent("job2.cache");
        List<CharSequence> progressTexts = new ArrayList<>();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter progress = new IntentFilter("com.miletia.squirrel.sounds.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // At each progress broadcast, records the text shown in the download notification at that
        // moment; the last text must be the stored file's name.
        LocalBroadcastManager.getInstance(context).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progressTexts.add(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }, progress);
        // Sent as the AUTOPLAY_INTENT extra; the service is expected to fire it once the download
        // completes, as checked further down.
        PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        String uri = url("/rain.mp3");

        Intent downloaded = download(action("DOWNLOAD", uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertTrue(file.getName().endsWith(".mp3"));
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(file.getName(), progressTexts.get(progressTexts.size() - 1).toString());
        assertEquals("test.PLAY", shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // SAVED may come after DOWNLOADED, so it is awaited on its own.
        Host.await(() -> last("SAVED") != null);
        assertEquals("job2.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void htmlAndMissingPagesEndInErrorAndLeaveNoFile() throws Exception {
        // Both an HTML reply and a 404 must end the item in ERROR, and no file may be left at its
        // cache path.
        for (String uri : new String[] {url("/page.html"), url("/missing.mp3")}) {
            assertNull(download(action("DOWNLOAD", uri)));
            assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem(uri).status);
            assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains(uri));
            assertFalse(new File(service.getCachePath(uri)).exists());
        }
    }

    @Test
    public void cachedSoundIsNotRequestedAgainUnlessOverwritten() throws Exception {
        String uri = url("/forest.mp3");
        download(action("DOWNLOAD", uri));

        // The second request ends in ALREADY_IN_CACHE, so download() returns null and the server
        // still counts only one request.
        assertNull(download(action("DOWNLOAD", uri)));
        assertEquals(service.getCachePath(uri), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, requests.size());

        // OVERWRITE forces a fresh fetch even though the sound is cached, so the request count
        // goes from 1 to 2.
        assertNotNull(download(action("DOWNLOAD", uri).putExtra(EXTRA + "OVERWRITE", true)));
        assertEquals(2, requests.size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFileOnly() throws Exception {
        String uri = url("/waves.mp3");
        String path = download(action("DOWNLOAD", uri)).getStringExtra(EXTRA + "TO_PATH");

        broadcasts.clear();
        start(action("DELETE", uri));
        Host.await(() -> last("DELETED") != null);
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));

        broadcasts.clear();
        // Deleting a URI the map never tracked returns false, and running the started services
        // afterwards yields no broadcast at all.
        assertFalse(service.delete(url("/other.mp3")));
        Host.runStartedServices();
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void savedCacheIsLoadedByANewServiceAndUnchangedCacheIsNotSavedAgain() throws Exception {
        makeCurrent("job5.cache");
        service.setItemStatus("http://a/saved.mp3", CacheItem.CacheItemStatus.QUEUED);
        start(new Intent(ACTION + "SAVE_CACHE"));
        Host.await(() -> last("SAVED") != null);

        // Nothing changed since the last save, so ONLY_IF_CHANGED must not start a saving service.
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedService());

        // A null map is registered for this file name before a new service is bound, so the QUEUED
        // status checked below comes from what was saved.
        AudioCacheService.registerCacheMap("job5.cache", null);
        service = bind();
        makeCurrent("job5.cache");
        assertNotNull(last("LOADED"));
        assertEquals(CacheItem.CacheItemStatus.QUEUED, service.getItem("http://a/saved.mp3").status);
    }

    @Test
    public void loadCacheReloadsTheCurrentFileAndMergesAnotherOne() throws Exception {
        makeCurrent("job6.cache");
        AudioCacheSaver.save(context, "job6.cache", mapOf("http://a/written.mp3"));
        broadcasts.clear();
        // With no file name given, LOAD_CACHE rereads the current file and picks up the item
        // written to it directly.
        start(new Intent(ACTION + "LOAD_CACHE"));
        Host.await(() -> last("LOADED") != null);
        assertTrue(service.isTracked("http://a/written.mp3"));

        AudioCacheSaver.save(context, "job6-other.cache", mapOf("http://a/other.mp3"));
        broadcasts.clear();
        // The loader is started directly; the wait also covers deleting the merged file, which
        // MERGE_AND_DELETE requires.
        context.startService(new Intent(context, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "job6-other.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        Host.await(() -> last("LOADED") != null && !context.getFileStreamPath("job6-other.cache").exists());
        assertEquals("job6-other.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isTracked("http://a/written.mp3"));
        assertTrue(service.isTracked("http://a/other.mp3"));
    }

    @Test
    public void downloadFinishedAfterTheCurrentFileChangedUpdatesItsOwnFile() throws Exception {
        makeCurrent("job7-a.cache");
        String uri = url("/late.mp3");
        // The download is only queued here. Host.await runs it after the current file has switched
        // to job7-b, so the result must land in job7-a and not in the new map.
        start(action("DOWNLOAD", uri));
        broadcasts.clear();
        service.setCurrentFile("job7-b.cache", false);

        Host.await(() -> last("DOWNLOADED") != null);
        assertTrue(AudioCacheLoader.load(context, "job7-a.cache").isCached(uri));
        assertFalse(service.isTracked(uri));
    }

    @Test
    public void boundItemMethodsChangeTheActiveMapAndBroadcastEachStatus() throws Exception {
        String uri = "http://a/item.mp3";
        service.setItemStatus(uri, CacheItem.CacheItemStatus.QUEUED);
        // Starting from setItemStatus, the counts 2 and 3 add up to the count of 5 asserted below.
        service.updateItemStatus(uri, 2, CacheItem.CacheItemStatus.CANCELLED);
        service.updateItemStatus(uri, 3, CacheItem.CacheItemStatus.READY);
        Host.runStartedServices();
        assertEquals(Arrays.asList("QUEUED", "CANCELLED", "READY"), statuses(uri));
        assertEquals(5, service.getItem(uri).count);
        assertTrue(service.isTracked(uri));

        service.setItemCount(uri, 1);
        assertEquals(1, service.getItem(uri).count);
        assertFalse(service.isCached(uri));
        // An item that is tracked but not cached has an empty cache path.
        assertEquals("", service.getCachePath(uri));

        String downloaded = url("/item.mp3");
        download(action("DOWNLOAD", downloaded));
        // Disabling a downloaded item makes isCached false, yet getCachePath still gives the cache
        // directory joined with its file name.
        service.setItemEnabled(downloaded, false);
        assertFalse(service.isCached(downloaded));
        assertEquals(new File(service.getCacheDirectory(), service.getCacheFileName(downloaded)).getPath(), service.getCachePath(downloaded));
    }

    @Test
    public void leastRecentlyUsedEntryIsDroppedWithItsFile() throws Exception {
        String deletable = url("/old.mp3");
        String stuck = url("/stuck.mp3");
        String deletablePath = download(action("DOWNLOAD", deletable)).getStringExtra(EXTRA + "TO_PATH");
        File stuckPath = new File(download(action("DOWNLOAD", stuck)).getStringExtra(EXTRA + "TO_PATH"));
        // Swapping the stored file for a non-empty directory makes the later deletion of this
        // entry fail.
        assertTrue(stuckPath.delete() && new File(stuckPath, "inside").mkdirs());

        broadcasts.clear();
        // The two downloads plus DefaultCacheSize - 1 new items put the map one entry over its
        // size, so the least recently used entry, the first download, is evicted and its file
        // deleted.
        for (int i = 0; i < AudioCacheService.DefaultCacheSize - 1; i++) {
            service.setItemStatus("http://a/" + i + ".mp3", CacheItem.CacheItemStatus.READY);
        }
        Host.runStartedServices();
        assertEquals(deletable, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(deletablePath).exists());
        assertFalse(service.isTracked(deletable));

        // One more item evicts the second download. Its path is a non-empty directory, so deleting
        // it reports an ERROR naming the path, yet the entry is still untracked.
        service.setItemStatus("http://a/last.mp3", CacheItem.CacheItemStatus.READY);
        Host.runStartedServices();
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains(stuckPath.getPath()));
        assertFalse(service.isTracked(stuck));
    }
}
