/*
 * Runs an Android service that tracks downloaded audio in an AudioCacheMap tied to a named cache
 * file, and starts the helper services FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater through intents. It listens for their local broadcasts and re-sends the
 * results under its own AudioCache actions. download marks a URI pending and counts a foreground
 * notification; the receivers clear the pending entry and count down, and at zero they save if
 * changed and leave foreground. Maps reach the helpers through the static cacheMaps registry,
 * keyed by cache file name. Status changes stamp lastChangeTime and saver replies stamp
 * lastSaveTime, and comparing the two decides whether a save is needed.
 */
package com.miletia.squirrel.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients either bind and get a ServiceBinder wrapping this instance, or start it with action
 * intents handled in onStartCommand. Every item query and update goes to the cacheMap field, which
 * is the active map for currentFileName.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {
    /**
     * Fetched in onCreate; used to create the channel and to post progress updates under the
     * foreground notification's id.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so values set on it by one build, such as progress, stay on it for
     * later builds unless they are set again.
     */
    private NotificationCompat.Builder downloadNotificationBuilder;
    /**
     * Counts calls to showForegroundNotification not yet matched by a finished, cancelled or
     * failed reply for a pending URI. Each decrement clamps it at zero, and reaching zero ends
     * foreground state.
     */
    private int activeDownloads;

    /**
     * The four receivers are created and registered in onCreate and set back to null in onDestroy;
     * the null checks keep any of them from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * A LocalBroadcastManager, so every broadcast sent here stays inside this app's process; it is
     * null until onCreate runs.
     */
    LocalBroadcastManager broadcaster;

    /**
     * URIs for which a download is under way; it is reset to null whenever its last entry is
     * removed, so isPending and the receivers check for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Name of the cache file whose save is in flight, or empty when none. Saver replies for any
     * other name are ignored, and startSave refuses to start a second save under this same name.
     */
    private String savingFileName;
    /**
     * Name of the cache file whose load is in flight, or empty; loader CANCELLED, FILE_NOT_FOUND
     * and ERROR replies act only when they carry this name.
     */
    private String loadingFileName;
    /**
     * Name of the active cache file; downloads are tagged with it, and downloader replies compare
     * against it to decide whether they belong to the active map.
     */
    String currentFileName = "";
    /**
     * A load to start once the running save replies; every saver reply handler checks it, and
     * loadCache clears it when it starts that same name.
     */
    private String queuedLoadName = "";

    /**
     * Static, so it outlives any single service instance: a map registered here is still found by
     * getCacheMap after onDestroy. Created lazily on the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Milliseconds; stamped by every status change and after a load is adopted.
     */
    private long lastChangeTime;
    /**
     * Milliseconds; stamped only when the saver reports SAVED for the name in savingFileName, so a
     * cancelled or failed save leaves the cache marked as changed.
     */
    private long lastSaveTime;

    /**
     * When non-null it gets each status change after the local STATUS_CHANGE broadcast has been
     * sent.
     */
    private StatusListener externalStatusListener;


    /**
     * Attached to every map this service creates or adopts, and turns each removal result into a
     * DELETED broadcast or an ERROR broadcast with a formatted message naming the target path.
     */
    private AudioCacheMap.EntryRemovalListener deleteListener = new AudioCacheMap.EntryRemovalListener() {
        @Override
        public void onEntryRemoved(String from, String to, boolean success) {
            if (success) {
                broadcastDeleted(from, to);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };

    static int getDefaultCacheSize() {
        return DefaultCacheSize;
    }

    /**
     * Each call adds one to activeDownloads. startForeground always uses the same id, so several
     * downloads share one notification that is replaced each time rather than stacked.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Field initializers run in the order they are written, so deleteListener is already set here
     * but statusListener, declared further down, is still null; onCreate attaches statusListener
     * afterwards.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DefaultCacheSize, deleteListener);

    public static final int DefaultCacheSize = 1024;

    /**
     * Null or empty names are ignored. A null map removes the entry, so registerCacheMap("a",
     * null) drops "a", while a non-null map replaces whatever was stored under that name.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Writes the key "notfound_" plus the name, set to true, into the private "AudioCacheService"
     * preferences; apply writes in the background and returns at once. For the name x.map the key
     * becomes notfound_x.map.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered before the saver starts, because the saver is given only the file
     * name. startForegroundService is used so the saver can be launched while the app is in the
     * background, and on Android 8 and later the platform expects the started service to call
     * startForeground soon.
     */
    private void startSave(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, cacheMap);
            saveIntent.putExtra("com.miletia.squirrel.sounds.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap cacheMap = null;

        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(fileName);
            }
        }
        return cacheMap;
    }

    /**
     * Saves under currentFileName; if no file has been made current, the name is empty and
     * startSave does nothing.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSave(currentFileName, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String url, String fullPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miletia.squirrel.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.squirrel.sounds.extra.FROM_URI", url);
        broadcast.putExtra("com.miletia.squirrel.sounds.extra.TO_PATH", fullPath);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Both stamps start at 0, so with no status change since creation this is false. For example,
     * a change at 1500 and a save reply at 2000 give false, and a later change at 2500 gives true.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * The channel id "audio_cache" must match the channel that onCreate creates on Android 8 and
     * later. setOnlyAlertOnce keeps repeated progress updates from sounding or vibrating again.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (downloadNotificationBuilder == null) {
            downloadNotificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return downloadNotificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so adding a URI twice still leaves a single entry.
     */
    private void addPending(String input) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(input);
    }

    /**
     * Always saves the active map, registering it under the given name, even when that name
     * differs from currentFileName.
     */
    final void saveCache(String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * If nothing is registered under the name, it starts with a fresh empty map, registers it and
     * asks the loader to fill it. Otherwise it adopts the registered map, reattaches both
     * listeners and, with changeActive set, calls merge on it with the previous active map.
     * currentFileName is set last; loader replies come back through a broadcast later, so they see
     * the new name.
     */
    final void setCurrentFile(String fileName, boolean changeActive) {
        AudioCacheMap cacheMap = getCacheMap(fileName);

        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(DefaultCacheSize, deleteListener);
            this.cacheMap.statusListener = statusListener;
            registerCacheMap(fileName, this.cacheMap);
            loadCache(fileName);
        } else {
            cacheMap.removalListener = deleteListener;
            cacheMap.statusListener = statusListener;
            if (changeActive && this.cacheMap != null) {
                if (cacheMap != this.cacheMap) {
                    cacheMap.merge(this.cacheMap);
                }
            }
            this.cacheMap = cacheMap;
        }

        currentFileName = fileName;
    }

    /**
     * A URI already pending returns true at once, without counting another download. The
     * foreground notification is shown and counted only when the downloader is started, since only
     * its replies count it down. It returns true when the file is already on disk or the
     * downloader was started. It returns false with no map, an empty URI or no network. force
     * skips the cache check.
     */
    public final boolean download(String input, boolean force, boolean autoplay, PendingIntent intentAfterDownload) {
        if (isPending(input)) { return true; }

        if (cacheMap != null && input != null && input.length() > 0) {
            // A map entry alone is not enough: if the file at the cached path is gone, this falls
            // through and the URI is downloaded again. force skips this check entirely.
            if (!force && cacheMap.isCached(input)) {
                String path = cacheMap.getPath(input);

                if ((new File(path)).exists()) {
                    cacheMap.setStatus(input, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(input, path);
                    return true;
                }
            }
            // With no network it returns false before touching status, the notification or the
            // pending set.
            if (NetworkChecker.isNetworkAvailable()) {
                // Counts this download and puts the service in foreground before the downloader
                // starts; the matching decrement happens in a downloader or updater reply.
                showForegroundNotification(getDownloadNotificationBuilder().setContentText("").build());
                cacheMap.setStatus(input, CacheItem.CacheItemStatus.QUEUED);
                // Makes sure the map's directory exists before the downloader is given a path
                // inside it.
                new File(cacheMap.getDirectory()).mkdirs();

                // The map picks the file name and records it before getPath is called, so TO_PATH
                // below already reflects the new name.
                String filename = cacheMap.createFileName(input);

                cacheMap.setFileName(input, filename);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.miletia.squirrel.sounds.extra.FROM_URI", input);
                downloadIntent.putExtra("com.miletia.squirrel.sounds.extra.TO_PATH", cacheMap.getPath(input));
                downloadIntent.putExtra("com.miletia.squirrel.sounds.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.miletia.squirrel.sounds.extra.AUTOPLAY", autoplay);
                // Tags the download with the active cache file, so a reply that arrives after a
                // switch to another file can still be told apart in FileDownloaderReceiver.
                downloadIntent.putExtra("com.miletia.squirrel.sounds.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.miletia.squirrel.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                if (intentAfterDownload != null) {
                    downloadIntent.putExtra("com.miletia.squirrel.sounds.extra.AUTOPLAY_INTENT", intentAfterDownload);
                }
                // OVERWRITE is always sent as false here, even when force skipped the cache check
                // above.
                downloadIntent.putExtra("com.miletia.squirrel.sounds.extra.OVERWRITE", false);

                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.miletia.squirrel.sounds.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(downloadIntent);

                // startService only queues the request and returns at once, and replies arrive
                // later as broadcasts, so the URI is already pending when any reply is handled.
                addPending(input);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns an empty string once onDestroy has cleared the map.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * A request for the name already loading is dropped, and the loader is started with a plain
     * startService rather than as a foreground service.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.miletia.squirrel.sounds.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loadIntent);

            // Starting the queued name here means no saver reply needs to start it again.
            if (fileName.equals(queuedLoadName)) {
                queuedLoadName = "";
            }
        }
    }

    final void broadcastDeleted(String from, String to) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miletia.squirrel.sounds.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.squirrel.sounds.extra.FROM_URI", from);
        broadcast.putExtra("com.miletia.squirrel.sounds.extra.TO_PATH", to);
        broadcaster.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miletia.squirrel.sounds.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.squirrel.sounds.extra.FROM_URI", from);
        broadcast.putExtra("com.miletia.squirrel.sounds.extra.TO_PATH", to);
        broadcaster.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miletia.squirrel.sounds.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.squirrel.sounds.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miletia.squirrel.sounds.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.squirrel.sounds.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE extra, so listeners to ERROR must cope
     * both with this form and with the one from broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miletia.squirrel.sounds.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.squirrel.sounds.extra.FILE", "");
        broadcaster.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String input, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.miletia.squirrel.sounds.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.miletia.squirrel.sounds.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.miletia.squirrel.sounds.extra.FILE", input);
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Each bind gets a new ServiceBinder that wraps this same instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    final boolean isPending(String input) {
        return pendingDownloads != null && input != null && pendingDownloads.contains(input);
    }

    /**
     * Sets up the broadcaster, the notification channel and the four receivers; the broadcast and
     * receiver code elsewhere depends on this having run.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8 on; LOW importance and SECRET lockscreen
        // visibility keep download progress quiet and hidden on the lockscreen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer normally leaves a real map here; it is replaced only when it is
        // null or the AudioCacheMap.EMPTY sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DefaultCacheSize, deleteListener);
        }

        // Attached here rather than in the initializer, because statusListener was still null when
        // the field initializer ran.
        cacheMap.statusListener = statusListener;

            // Listens for all five downloader actions: DOWNLOADED, DOWNLOADING, PROGRESS,
            // CANCELLED and ERROR.
            if (downloaderReceiver == null) {
                IntentFilter downloaderFilter = new IntentFilter("com.miletia.squirrel.sounds.FileDownloader.broadcast.DOWNLOADED");
                downloaderFilter.addAction("com.miletia.squirrel.sounds.FileDownloader.broadcast.DOWNLOADING");
                downloaderFilter.addAction("com.miletia.squirrel.sounds.FileDownloader.broadcast.PROGRESS");
                downloaderFilter.addAction("com.miletia.squirrel.sounds.FileDownloader.broadcast.CANCELLED");
                downloaderFilter.addAction("com.miletia.squirrel.sounds.FileDownloader.broadcast.ERROR");
                downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
                downloaderReceiver = new FileDownloaderReceiver();

                if (downloaderReceiver != null) {
                    broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
                }
            }
            if (saverReceiver == null) {
                IntentFilter saverFilter = new IntentFilter("com.miletia.squirrel.sounds.AudioCacheSaver.broadcast.SAVED");
                saverFilter.addAction("com.miletia.squirrel.sounds.AudioCacheSaver.broadcast.CANCELLED");
                saverFilter.addAction("com.miletia.squirrel.sounds.AudioCacheSaver.broadcast.ERROR");
                saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
                saverReceiver = new AudioCacheSaverReceiver();

                if (saverReceiver != null) {
                    broadcaster.registerReceiver(saverReceiver, saverFilter);
                    // Clears any stale in-flight save name, so the first save request is not
                    // refused.
                    savingFileName = "";
                }
            }
            if (loaderReceiver == null) {
                IntentFilter loaderFilter = new IntentFilter("com.miletia.squirrel.sounds.AudioCacheLoader.broadcast.LOADED");
                loaderFilter.addAction("com.miletia.squirrel.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                loaderFilter.addAction("com.miletia.squirrel.sounds.AudioCacheLoader.broadcast.CANCELLED");
                loaderFilter.addAction("com.miletia.squirrel.sounds.AudioCacheLoader.broadcast.ERROR");
                loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
                loaderReceiver = new AudioCacheLoaderReceiver();

                if (loaderReceiver != null) {
                    broadcaster.registerReceiver(loaderReceiver, loaderFilter);
                    // Clears any stale in-flight load name, so the first load request is not
                    // refused.
                    loadingFileName = "";
                }
            }
            if (updaterReceiver == null) {
                IntentFilter updaterFilter = new IntentFilter("com.miletia.squirrel.sounds.AudioCacheUpdater.broadcast.SAVED");
                updaterFilter.addAction("com.miletia.squirrel.sounds.AudioCacheUpdater.broadcast.CANCELLED");
                updaterFilter.addAction("com.miletia.squirrel.sounds.AudioCacheUpdater.broadcast.ERROR");
                updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
                updaterReceiver = new AudioCacheUpdaterReceiver();

                if (updaterReceiver != null) {
                    broadcaster.registerReceiver(updaterReceiver, updaterFilter);
                }
            }
    }

    /**
     * Receivers are unregistered first, so replies to anything started below never reach this
     * instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the in-flight save name here lets the saveIfChanged call below start even
            // when a save of the same file is still running.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a final save of the active map if anything changed; since the saver receiver is
        // gone, its reply will not update lastSaveTime.
        saveIfChanged();

        // Listeners are detached, but the map stays in the static registry, so a later instance
        // that calls setCurrentFile with the same name adopts it without loading.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; each branch falls back to the active state in the way noted
     * below. START_NOT_STICKY means the system will not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.miletia.squirrel.sounds.AudioCache.action.START")) {
            // nothing to do, starting the service is enough
        } else if (action.equals("com.miletia.squirrel.sounds.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.miletia.squirrel.sounds.extra.FILENAME");

            // An empty or missing FILENAME means the active cache file; if no file is active
            // either, the name stays empty and saveCache does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // ONLY_IF_CHANGED defaults to false, which means always save. With true, the save runs
            // only when a status change came after the last SAVED reply.
            boolean changedOnly = intent.getBooleanExtra("com.miletia.squirrel.sounds.extra.ONLY_IF_CHANGED", false);
            boolean changeExists = !changedOnly || hasChangedSinceSave();

            if (changeExists) {
                saveCache(fileName);
            }
        } else if (action.equals("com.miletia.squirrel.sounds.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.miletia.squirrel.sounds.extra.FILENAME");

            // The same fallback as for saving: an empty FILENAME loads the active cache file.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            loadCache(fileName);
        } else if (action.equals("com.miletia.squirrel.sounds.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.miletia.squirrel.sounds.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.miletia.squirrel.sounds.extra.FROM_URI");
            // The OVERWRITE extra is passed on as force, so it skips the cache check in download.
            boolean force = intent.getBooleanExtra("com.miletia.squirrel.sounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.miletia.squirrel.sounds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.miletia.squirrel.sounds.extra.AUTOPLAY_INTENT");
            download(from, force, autoplay, autoplayIntent);
        } else if (action.equals("com.miletia.squirrel.sounds.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.miletia.squirrel.sounds.extra.FROM_URI");
            delete(from);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * This and the following pass-throughs do nothing once onDestroy has cleared the map.
     */
    public final void setItemCount(String uri, int count) {
        if (cacheMap != null) {
            cacheMap.setItemCount(uri, count);
        }
    }

    public final void updateItemStatus(String from, int increment, CacheItem.CacheItemStatus incomingStatus) {
        if (cacheMap != null) {
            cacheMap.updateItemStatus(from, increment, incomingStatus);
        }
    }

    public final void setItemEnabled(String from, boolean isEnabled) {
        if (cacheMap != null) {
            cacheMap.setItemEnabled(from, isEnabled);
        }
    }

    public final void setItemStatus(String from, CacheItem.CacheItemStatus incomingStatus) {
        if (cacheMap != null) {
            cacheMap.setStatus(from, incomingStatus);
        }
    }

    /**
     * Same as download without force, autoplay or a follow-up intent.
     */
    public final boolean downloadItem(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Acts only with network available and a URI the map reports as cached; it then returns true
     * as soon as the work begins, even though deleting the file finishes later on FileDeleteTask.
     * An empty path also returns true with nothing changed.
     */
    public final boolean delete(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && NetworkChecker.isNetworkAvailable() && cacheMap.isCached(uri)) {
            final String fileName = uri;
            final String path = cacheMap.getPath(uri);

            // When the file is missing, the entry is disabled and set to READY at once, with no
            // DELETED broadcast.
            if (path != null && path.length() > 0) {
                if ((new File(path)).exists()) {
                    // The callback runs after the file deletion and uses the final copies of the
                    // URI and path captured above.
                    FileDeleteTask deleteTask = new FileDeleteTask(
                        new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onDeleteResult(boolean result) {
                                if (result) {
                                    cacheMap.setItemEnabled(fileName, false);
                                    cacheMap.setStatus(fileName, CacheItem.CacheItemStatus.READY);
                                    broadcastDeleted(fileName, path);
                                } else {
                                    broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }
                    );
                    deleteTask.execute(path);
                } else {
                    cacheMap.setItemEnabled(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String uri) {
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    public final boolean isTracked(String uri) {
        return cacheMap != null ? cacheMap.isTracked(uri) : false;
    }

    public final boolean isCached(String uri) {
        return cacheMap != null ? cacheMap.isCached(uri) : false;
    }

    public final String getCachePath(String uri) {
        return cacheMap != null ? cacheMap.getPath(uri) : "";
    }

    public final String getCacheFileName(String uri) {
        return cacheMap != null ? cacheMap.getFileName(uri) : "";
    }

    /**
     * Each status change stamps lastChangeTime, including changes made by this service such as
     * QUEUED in download, so any of them makes saveIfChanged write the file. Listeners get the
     * status as its enum name.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String input, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.miletia.squirrel.sounds.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.miletia.squirrel.sounds.extra.STATUS", status.name());
            broadcast.putExtra("com.miletia.squirrel.sounds.extra.FILE", input);
            broadcaster.sendBroadcast(broadcast);

            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(input, status);
            }
        }
    };

    /**
     * Handles downloader replies. A reply counts for the active map when it carries the active
     * cache file name or when the active map already tracks the URI; others are ignored, except
     * that DOWNLOADED for another file is passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.miletia.squirrel.sounds.extra.AUDIO_CACHE_FILENAME");

            // true when the download belongs to the currently active cache file
            boolean forCurrentFile = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

        if ("com.miletia.squirrel.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String from = intent.getStringExtra("com.miletia.squirrel.sounds.extra.FROM_URI");

            if (from != null && from.length() > 0) {
                // cacheMap is read without a null check; the receiver is registered only between
                // onCreate and onDestroy, and the map is set throughout that time.
                boolean forActiveMap = forCurrentFile || cacheMap.isTracked(from);

                if (forActiveMap) {
                    String fullPath = intent.getStringExtra("com.miletia.squirrel.sounds.extra.TO_PATH");
                    cacheMap.setStatus(from, CacheItem.CacheItemStatus.DOWNLOADING);
                    // Also marks URIs started outside download, so their later finished reply
                    // counts down activeDownloads. The set ignores a URI that is already there.
                    addPending(from);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.miletia.squirrel.sounds.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.miletia.squirrel.sounds.extra.FROM_URI", from);
                    downloadingIntent.putExtra("com.miletia.squirrel.sounds.extra.TO_PATH", fullPath);
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            }
        } else if ("com.miletia.squirrel.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String from = intent.getStringExtra("com.miletia.squirrel.sounds.extra.FROM_URI");

            if (from != null && from.length() > 0) {
                boolean forActiveMap = forCurrentFile || cacheMap.isTracked(from);

                if (forActiveMap) {
                    String fullPath = intent.getStringExtra("com.miletia.squirrel.sounds.extra.TO_PATH");
                    // The entry is enabled before the status change, so listeners told of
                    // DOWNLOADED already see it enabled.
                    cacheMap.setItemEnabled(from, true);
                    cacheMap.setStatus(from, CacheItem.CacheItemStatus.DOWNLOADED);
                    {
                        boolean autoplay = intent.getBooleanExtra("com.miletia.squirrel.sounds.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent intentAfterDownload = intent.getParcelableExtra("com.miletia.squirrel.sounds.extra.AUTOPLAY_INTENT");
                            // A cancelled PendingIntent throws CanceledException, which is caught
                            // and ignored, so the rest of the reply is still handled.
                            if (intentAfterDownload != null) {
                                try {
                                    intentAfterDownload.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                    }

                    // Must be read before the URI is removed from the pending set just below, or
                    // isPending would always be false for a download that belongs to another file.
                    boolean markReady = forCurrentFile || isPending(from);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(from, fullPath);

                    // Example: two downloads started give a count of 2; the first DOWNLOADED
                    // brings it to 1, and the second brings it to 0, which starts a save if
                    // changed and removes the notification with stopForeground(true).
                    if (markReady) {
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A download tagged with another cache file is sent to AudioCacheUpdater with all
                // its original extras plus KEY and PATH. If the URI is still pending,
                // AudioCacheUpdaterReceiver does the countdown on SAVED, so each download is
                // counted down once.
                if (!forCurrentFile) {
                    String fullPath = intent.getStringExtra("com.miletia.squirrel.sounds.extra.TO_PATH");
                    if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && from != null && !from.isEmpty() && fullPath != null && !fullPath.isEmpty()) {
                        Intent updateIntent = new Intent("com.miletia.squirrel.sounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null) {
                            updateIntent.putExtras(intent.getExtras());
                        }

                        updateIntent.putExtra("com.miletia.squirrel.sounds.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        updateIntent.putExtra("com.miletia.squirrel.sounds.extra.KEY", from);
                        updateIntent.putExtra("com.miletia.squirrel.sounds.extra.PATH", fullPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
        } else if ("com.miletia.squirrel.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String from = intent.getStringExtra("com.miletia.squirrel.sounds.extra.FROM_URI");

            if (from != null && from.length() > 0) {
                boolean forActiveMap = forCurrentFile || cacheMap.isTracked(from);

                if (forActiveMap) {
                    long progressBytes = intent.getLongExtra("com.miletia.squirrel.sounds.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.miletia.squirrel.sounds.extra.TOTAL_BYTES", 0);
                    String destinationFile = "";
                    String fullPath = intent.getStringExtra("com.miletia.squirrel.sounds.extra.TO_PATH");

                    if (fullPath != null) {
                        destinationFile = fullPath;
                        // Keeps only the last path segment for display: "/a/b/c.mp3" gives
                        // "c.mp3", a backslash is tried when no slash is found, and a path with
                        // neither is shown whole.
                        int fileNameIndex = fullPath.lastIndexOf('/');
                        if (fileNameIndex < 0) {
                            fileNameIndex = fullPath.lastIndexOf('\\');
                        }
                        if (fileNameIndex >= 0) {
                            destinationFile = fullPath.substring(fileNameIndex + 1);
                        }
                    }

                    // Byte counts are cast to int for setProgress; the notification uses the
                    // foreground id, so it updates the shared foreground notification.
                    Notification notification = getDownloadNotificationBuilder()
                            .setContentText(destinationFile)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
        } else if ("com.miletia.squirrel.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String from = intent.getStringExtra("com.miletia.squirrel.sounds.extra.FROM_URI");

            if (from != null && from.length() > 0) {
                boolean forActiveMap = forCurrentFile || cacheMap.isTracked(from);

                if (forActiveMap) {
                    cacheMap.setStatus(from, CacheItem.CacheItemStatus.CANCELLED);
                    // Unlike DOWNLOADED, the URI leaves the pending set here only when markReady
                    // holds.
                    boolean markReady = forCurrentFile || isPending(from);

                    if (markReady) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        } else if ("com.miletia.squirrel.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
            String from = intent.getStringExtra("com.miletia.squirrel.sounds.extra.FROM_URI");

            if (from != null && from.length() > 0) {
                boolean forActiveMap = forCurrentFile || cacheMap.isTracked(from);

                if (forActiveMap) {
                    cacheMap.setStatus(from, CacheItem.CacheItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.miletia.squirrel.sounds.extra.ERROR_MESSAGE");

                    // A non-empty message is forwarded with the URI; otherwise the generic ERROR
                    // with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(from, errorMessage);
                    } else {
                        broadcastError();
                    }

                    boolean markReady = forCurrentFile || isPending(from);

                    if (markReady) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
        }
    }

    /**
     * Every saver reply is ignored unless its name matches savingFileName, so replies from a save
     * started by an earlier instance are dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.miletia.squirrel.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.squirrel.sounds.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime, so hasChangedSinceSave turns
                    // false only when this instance's own save completes.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.miletia.squirrel.sounds.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.miletia.squirrel.sounds.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(broadcast);

                    savingFileName = "";

                    // loadCache clears queuedLoadName only when it actually starts that load;
                    // clearing it again here also drops it when the load was refused because that
                    // name was already loading.
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.miletia.squirrel.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.squirrel.sounds.extra.FILENAME");
                // No lastSaveTime stamp here, so the cache still counts as changed and the next
                // saveIfChanged tries again.
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.miletia.squirrel.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.squirrel.sounds.extra.FILENAME");
                // As with CANCELLED, a failed save leaves the change stamp ahead of lastSaveTime,
                // so a later saveIfChanged retries.
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies; MERGE_AND_DELETE replies fold another cache file into the active
     * one, while plain replies adopt the loaded map for the active file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.miletia.squirrel.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.squirrel.sounds.extra.FILENAME");
                boolean isThisTheActiveFile = false;
                if (intent.getBooleanExtra("com.miletia.squirrel.sounds.extra.MERGE_AND_DELETE", false)) {
                    // merge the loaded cache into the active one, then drop the loaded file
                    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                        // The map the loader registered under that other name takes in the active
                        // map through merge and becomes the active map, registered under
                        // currentFileName. The source file is deleted from the app's private
                        // files, marked not found, and removed from the registry.
                        AudioCacheMap source = getCacheMap(fileName);

                        if (source != null) {
                            source.removalListener = deleteListener;
                            source.statusListener = statusListener;
                            if (source != cacheMap && cacheMap != null) {
                                source.merge(cacheMap);
                            }
                            cacheMap = source;
                            registerCacheMap(currentFileName, cacheMap);
                            File cacheFile = getFileStreamPath(fileName);
                            String filePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(
                                        new FileDeleteTask.DeleteResultListener() {
                                            @Override
                                            public void onDeleteResult(boolean result) {
                                            }
                                        }
                                );
                                deleteTask.execute(filePath);
                            }

                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(fileName);
                            }

                            isThisTheActiveFile = true;
                        }
                    }

                    if (isThisTheActiveFile) {
                        // Stamping the change time makes the next saveIfChanged write the merged
                        // map under the active name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName)) {
                    // A plain load counts only for the active file; setCurrentFile adopts the map
                    // registered under that name and merges the previous in-memory map into it.
                    setCurrentFile(fileName, true);
                    if (fileName.equals(queuedLoadName)) {
                        queuedLoadName = "";
                    }
                    // Stamped so the merged content is written by the next saveIfChanged.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                }
            } else if ("com.miletia.squirrel.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.squirrel.sounds.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.miletia.squirrel.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.squirrel.sounds.extra.FILENAME");
                // When merging, a missing source file is only recorded with markNotFound, and no
                // error is broadcast.
                if (intent.getBooleanExtra("com.miletia.squirrel.sounds.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.miletia.squirrel.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.squirrel.sounds.extra.FILENAME");
                boolean isThisTheActiveFile = true;
                // Errors during a merge-and-delete load are dropped quietly; only the file
                // currently loading broadcasts ERROR.
                if (intent.getBooleanExtra("com.miletia.squirrel.sounds.extra.MERGE_AND_DELETE", false)) {
                    isThisTheActiveFile = false;
                }
                if (isThisTheActiveFile && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads tagged with another cache file; a download
     * still pending is counted down here, exactly as in FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.miletia.squirrel.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.miletia.squirrel.sounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.miletia.squirrel.sounds.extra.PATH");

                    // The updater reply carries the original download extras, so the autoplay
                    // intent is sent here once the other cache file records the download.
                    if (intent.getBooleanExtra("com.miletia.squirrel.sounds.extra.AUTOPLAY", false)) {
                        PendingIntent intentAfterDownload = intent.getParcelableExtra("com.miletia.squirrel.sounds.extra.AUTOPLAY_INTENT");
                        if (intentAfterDownload != null) {
                            try {
                                intentAfterDownload.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Not pending means FileDownloaderReceiver already counted this download down,
                    // so only DOWNLOADED is broadcast.
                    boolean markDownloadReady = isPending(key);

                    if (markDownloadReady) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.miletia.squirrel.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.miletia.squirrel.sounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancelled updates send no broadcast; they only release the pending entry and
                    // the count.
                    boolean markDownloadReady = isPending(key);

                    if (markDownloadReady) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.miletia.squirrel.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.miletia.squirrel.sounds.extra.KEY");

            if (key != null && key.length() > 0) {
                // Failed updates behave like cancelled ones: no broadcast, only the pending entry
                // and the count are released.
                boolean markDownloadReady = isPending(key);

                if (markDownloadReady) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
        }
    }
}
