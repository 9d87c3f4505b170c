/*
 * Keeps the in-memory audio cache for one named cache file, starts downloads for it, and turns
 * results from the downloader, saver, loader and updater services into status changes and local
 * broadcasts. Maps travel between this service and those services through the static
 * filename-to-map registry: a map is registered under a name before its saver starts, and loaded
 * maps are read back from it. Each download handed to FileDownloader raises activeDownloads and
 * puts the service in the foreground. Each finished, cancelled or failed counted download lowers
 * it, and at zero the current cache is saved if it changed and the foreground notification is
 * removed. Saves and loads are tracked by savingFile and loadingFile, and a change counts only
 * while lastChangeTime is later than lastSaveTime.
 */
package com.mivorio.dev137436.app215996;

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

public class AudioCacheService extends Service implements CacheController {
    /**
     * Name of the cache file that the cache field belongs to, empty until selectFile or setCurrent
     * sets it. Downloads are tagged with it, and a downloader broadcast carrying the same name
     * counts as belonging to this cache.
     */
    private String currentFile = "";
    /**
     * Compared by isChanged: a change stamped at 1000 after a save started at 900 makes the cache
     * dirty, and a save that started at 1200 makes it clean again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads counted by download() that have not yet reported completion,
     * cancellation or error. Every decrement clamps it to zero, and reaching zero triggers
     * saveCurrent and stopForeground.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight, deduplicated by the set. The field is null whenever no URI
     * is queued, because each removal that empties it also drops the set.
     */
    private Set<String> queuedFiles;
    /**
     * File whose load is started once a save finishes, cancels or fails. It is cleared as soon as
     * startLoader or a matching LOADED broadcast handles it.
     */
    private String pendingFile = "";

    /**
     * Shared by every instance and created lazily by putMap, so getMap returns null until the
     * first registration. The concurrent map allows readers on other threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers a map under a file name, or removes the entry when map is null. A null or empty
     * name is ignored, so nothing is ever stored under "".
     */
    public static void putMap(final String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when no map is
     * stored under the name.
     */
    public static AudioCacheMap getMap(final String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * Tracks FileDownloader results for the current cache. A broadcast counts when it is tagged
     * with currentFile (isCaching), or when the current map already holds the URI even though
     * another cache file started it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.AUDIO_CACHE_FILENAME");
            final boolean isCaching = audioCacheFilename != null && audioCacheFilename.equals(currentFile);
            // DOWNLOADING also queues the URI, so a download started while another cache file was
            // current can still be matched and counted when it finishes. The set ignores a URI
            // that download() already queued.
            if ("com.mivorio.dev137436.app215996.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCaching || cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        addQueued(fromUri);
                        broadcastDownloadingImmediately(fromUri, toPath);
                    }
                }
            }
            // This is a separate if rather than else-if, and the following else-if chain hangs off
            // it. Since the actions are distinct, each broadcast still reaches at most one branch.
            if ("com.mivorio.dev137436.app215996.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only count if cache has the URI
                    if (isCaching || cache.contains(fromUri)) {
                        boolean isQueuedFile = true;
                        final String toPath = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.TO_PATH");
                        // The entry is marked complete before its status changes, so status
                        // listeners already see a finished entry.
                        cache.setComplete(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app215996.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app215996.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (final PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // The counted check has to run before the URI is removed from the queue
                        // below, because removal would make isQueued false and the decrement would
                        // be skipped.
                        if (!isCaching && !isQueued(fromUri)) {
                            isQueuedFile = false;
                        }
                        if (queuedFiles != null) {
                            queuedFiles.remove(fromUri);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        // Listeners get DOWNLOADED before any stopForeground or save triggered by
                        // the counter reaching zero.
                        broadcastDownloaded(fromUri, toPath);
                        if (isQueuedFile) {
                            activeDownloads--;
                            // The clamp keeps stray or repeated completions from driving the
                            // counter negative. For example, two counted downloads finishing give
                            // 2 → 1 → 0, and only the second one saves and leaves the foreground.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with a different, non-empty cache file is passed to
                    // AudioCacheUpdater so that file records the URI and path. All incoming extras
                    // are copied, and then KEY and PATH are added for the updater.
                    if (!isCaching)
                    {
                        final String fromPath = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            fromPath != null && fromPath.length() > 0) {
                            final Intent updaterIntent = new Intent("com.mivorio.dev137436.app215996.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev137436.app215996.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.mivorio.dev137436.app215996.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev137436.app215996.extra.PATH", fromPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app215996.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only count if cache has the URI
                    if (isCaching || cache.contains(fromUri)) {
                        // Both byte counts default to 0 when absent, which gives a zero-length
                        // bar. The notification text is the last path segment: "/x/audio/a1.mp3"
                        // becomes "a1.mp3", and a path without '/' is split on '\\' instead.
                        final long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app215996.extra.TOTAL_BYTES", 0);
                        final long progress = intent.getLongExtra("com.mivorio.dev137436.app215996.extra.PROGRESS_BYTES", 0);
                        String notificationText = "";
                        String path = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.TO_PATH");
                        if (path != null) {
                            notificationText = path;
                            int slash = notificationText.lastIndexOf('/');
                            if (slash < 0) {
                                slash = notificationText.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                notificationText = notificationText.substring(slash + 1);
                            }
                        }
                        final Notification notification = getNotificationBuilder()
                                .setContentText(notificationText)
                                .setProgress((int)totalBytes, (int)progress, false)
                                .build();
                        // The same notification id as startForeground is reused, so progress
                        // updates the foreground notification instead of adding another one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev137436.app215996.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only count if cache has the URI
                    if (isCaching || cache.contains(fromUri)) {
                        // The status changes for any entry the map holds, but the counter drops
                        // only for downloads this instance counted, meaning ones tagged with
                        // currentFile or still queued.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (isCaching || isQueued(fromUri)) {
                            if (queuedFiles != null) {
                                queuedFiles.remove(fromUri);
                                if (queuedFiles.isEmpty()) {
                                    queuedFiles = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app215996.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only count if cache has the URI
                    if (isCaching || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        // An ERROR_MESSAGE from the downloader is forwarded when present.
                        // Otherwise the generic error broadcast with an empty FILE is sent.
                        final String message = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastError(message);
                        }
                        else {
                            broadcastError();
                        }
                        if (isCaching || isQueued(fromUri)) {
                            if (queuedFiles != null) {
                                queuedFiles.remove(fromUri);
                                if (queuedFiles.isEmpty()) {
                                    queuedFiles = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results for the file named in savingFile, so results for an earlier save that
     * a newer one replaced are ignored. Every outcome clears savingFile, which allows a later save
     * of that file, and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app215996.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Recording the time the save started makes isChanged false until the next
                    // status change, and a change made while the file was written still counts.
                    // That lets ONLY_IF_CHANGED saves and saveCurrent skip redundant writes.
                    lastSaveTime = intent.getLongExtra("com.mivorio.dev137436.app215996.extra.TIMESTAMP", lastSaveTime);
                    broadcastSaved(filename);
                    savingFile = "";
                    // Starting the pending load only after the save ends keeps a load of a file
                    // from racing a write of the same data.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app215996.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app215996.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in three ways. Merge loads fold another file's map into the current
     * cache. A load of the current file installs its map. A finished load for a file that is no
     * longer current is simply dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app215996.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app215996.extra.MERGE_AND_DELETE", false);
                    // A merge proceeds only if a map is registered under filename and that file is
                    // not the current one. Otherwise nothing changes and no LOADED broadcast is
                    // sent.
                    if (mergeAndDelete) {
                        boolean isHandled = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap map = AudioCacheService.getMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    // The loaded map takes over as the live cache, so it needs
                                    // this service's callbacks. Entries already held in memory are
                                    // merged into it, and it is registered under currentFile, not
                                    // under the merged file's name.
                                    map.deleteCallback = deleteCallback;
                                    map.statusListener = statusListener;
                                    if (map != cache && cache != null) {
                                        map.mergeFrom(cache);
                                    }
                                    cache = map;
                                    AudioCacheService.putMap(currentFile, cache);
                                }

                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    final FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                                        @Override
                                        public void onFileDeleted(final boolean success) {
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // Once merged, the source file is deleted, marked not found and
                                // dropped from the registry, so later mergeAndDelete calls for it
                                // do nothing.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }

                                isHandled = true;
                            }
                        }
                        if (isHandled) {
                            // Stamping a change makes isChanged true, so the next saveCurrent
                            // writes the merged entries under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // Uses whatever map is now registered under the current name. When it
                        // differs from the placeholder map setCurrent created, the entries
                        // gathered during the load are merged into it.
                        setCurrent(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                    else if (filename.equals(loadingFile)) {
                        // The load finished after the user switched files, so its result is not
                        // installed and only loadingFile is cleared.
                        loadingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app215996.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev137436.app215996.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.FILENAME");
                // Merge loads never set loadingFile. A missing file during a merge is only
                // recorded as not found, while an ordinary load of the tracked file reports an
                // error.
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app215996.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev137436.app215996.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app215996.extra.MERGE_AND_DELETE", false);
                // Errors during merge loads are dropped without any broadcast, and the merge is
                // not marked not found, so a later mergeAndDelete tries again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belong to other cache files. SAVED
     * fires any autoplay intent carried in the copied extras and announces the download. Every
     * outcome lowers the counter only while the URI is still queued, which avoids a second
     * decrement after the downloader branch has already removed it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app215996.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app215996.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app215996.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (final PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    if (isQueued(fromUri)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(fromUri);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.mivorio.dev137436.app215996.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isQueued(fromUri)) {
                    if (queuedFiles != null) {
                        queuedFiles.remove(fromUri);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev137436.app215996.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isQueued(fromUri)) {
                    if (queuedFiles != null) {
                        queuedFiles.remove(fromUri);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Local broadcast manager used for all traffic between this service and its helpers, created
     * in onCreate. Every register, unregister and send depends on it.
     */
    LocalBroadcastManager localBroadcastManager;

    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * File currently being saved or loaded, or "" when idle. startSaver and startLoader skip a
     * request for the file already in progress. Both start as null until onCreate registers the
     * matching receiver.
     */
    private String savingFile;
    private String loadingFile;

    /**
     * Attached to every map that becomes the live cache, so deletions the map performs report
     * DELETED or an error message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            }
            else {
                final String message = getString(R.string.unable_to_delete_file, path);
                broadcastError(uri, message);
            }
        }
    };

    /**
     * Created with the instance, before onCreate runs. onCreate replaces it only if it is null or
     * the shared EMPTY map.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wraps this service on each bind. Returning true from onUnbind asks the
        // system to call onRebind when clients bind again.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);     // For same-app communication
        NetworkState.init(getApplicationContext());
        // The static audio directory under the app cache is set before any map is used, because
        // download() creates it and asks the map for new paths inside it.
        AudioCacheMap.cacheDir = new File(getCacheDir(), "audio").getPath();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The id "audio_cache" has to match
        // the one used in getNotificationBuilder, or the download notification has no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the channels to be used
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteCallback);
        }
        // Without this listener, status changes on the map would not update lastChangeTime, and
        // the cache would never appear changed or be saved.
        cache.statusListener = statusListener;

        // Each receiver is created and registered only once per instance. Registration also resets
        // savingFile and loadingFile from null to "".
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app215996.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app215996.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app215996.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app215996.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app215996.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);    // For same-app communication
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app215996.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app215996.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app215996.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);    // For same-app communication
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app215996.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app215996.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev137436.app215996.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app215996.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);    // For same-app communication
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app215996.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app215996.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app215996.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);    // For same-app communication
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM do nothing here, and START_NOT_STICKY means
        // the system does not recreate the service after killing it.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev137436.app215996.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev137436.app215996.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. With ONLY_IF_CHANGED set, the
            // save is skipped unless a status change came after the last save.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev137436.app215996.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChanged()) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.mivorio.dev137436.app215996.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // Loading goes through startLoader, which ignores a null or empty name and a file
            // whose load is already running.
            startLoader(filename);
        }
        else if (action.equals("com.mivorio.dev137436.app215996.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.mivorio.dev137436.app215996.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app215996.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app215996.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app215996.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev137436.app215996.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.FROM_URI");
            delete(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, and savingFile is reset to "" before saveCurrent, so an
     * in-flight save cannot block this final one. Its result then reaches no receiver.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);   // For same-app communication
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);        // For same-app communication
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);       // For same-app communication
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);       // For same-app communication
            updaterReceiver = null;
        }
        saveCurrent();
        // Detaching the callbacks keeps the map, which remains in the static registry after
        // startSaver, from calling back into the destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Writes currentFile only when isChanged is true. With an empty currentFile, startSaver does
     * nothing.
     */
    private void saveCurrent() {
        if (isChanged()) {
            startSaver(currentFile, cache);
        }
    }

    private void saveFile(final String filename) {
        startSaver(filename, cache);
    }

    /**
     * Records in the shared preferences "AudioCacheService" that a cache file is gone, under
     * "notfound_" plus its name. apply writes asynchronously.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences commonPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (commonPreferences != null) {
                final SharedPreferences.Editor editor = commonPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under filename before the saver starts, because the intent carries
     * only the name and the start timestamp, which comes back as lastSaveTime. A save of a
     * different file replaces savingFile, so only the latest save's result is handled.
     */
    private void startSaver(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFile)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                putMap(filename, cache);
                intent.putExtra("com.mivorio.dev137436.app215996.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev137436.app215996.extra.TIMESTAMP", System.currentTimeMillis());
                savingFile = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Marks the file as loading before starting the loader, so a repeated request is ignored. A
     * pending load of the same file is cleared because it is now running.
     */
    final void startLoader(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev137436.app215996.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Selecting the current file does nothing. With no current file, the new one is adopted and
     * the entries gathered so far are merged into it. Otherwise the current map is saved under its
     * own name before switching without a merge. When cache is null, the save is skipped.
     */
    public final void selectFile(final String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrent(filename, true);
                    return;
                }
                putMap(currentFile, cache);
                saveFile(currentFile);
            }
            setCurrent(filename, false);
        }
    }

    private void setCurrent(final String filename, final boolean merge) {
        // When no map is registered, an empty placeholder is installed and registered, and its
        // load is started. The LOADED handler later calls this again with merge true. When a map
        // exists, it becomes the live cache, and entries are merged only if merge is true and it
        // is a different map.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map == null) {
            cache = new AudioCacheMap(deleteCallback);
            cache.statusListener = statusListener;
            AudioCacheService.putMap(filename, cache);
            startLoader(filename);
        }
        else {
            map.deleteCallback = deleteCallback;
            map.statusListener = statusListener;
            if (merge && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        currentFile = filename;
    }

    /**
     * Every status change on the live map makes the cache dirty, is broadcast as STATUS_CHANGE,
     * and goes to externalListener when one is set.
     */
    private CacheController.StatusListener statusListener = new CacheController.StatusListener() {
        @Override
        public void onStatusChanged(final String uri, final CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            // Broadcast this for any local listeners
            broadcastStatusChanged(uri, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(uri, status);
            }
        }
    };

    private StatusListener externalListener;

    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and shared. setContentText and setProgress change this builder, so later build
     * calls keep the last values, which is why download() resets the text to "".
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String title = getString(R.string.status_downloading);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(title)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use, matching the rule that an empty queue is null.
     */
    private void addQueued(final String uri) {
        if (queuedFiles == null) {
            queuedFiles = new ArraySet<>();
        }
        queuedFiles.add(uri);
    }

    /**
     * False for a null URI or an empty queue, so counted-download checks never need the set to
     * exist.
     */
    final boolean isQueued(final String uri) {
        return queuedFiles != null && uri != null && queuedFiles.contains(uri);
    }

    public final boolean download(final String uri) {
        // Defaults to a download that does not overwrite, does not autoplay and carries no
        // autoplay intent.
        return download(uri, false, false, null);
    }

    /**
     * A URI already queued returns true without counting it again, so duplicate requests do not
     * inflate activeDownloads. Only a download handed to FileDownloader is counted and puts the
     * service in the foreground; the already-cached early return and a false result (offline, null
     * or empty URI) start neither.
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent intent) {
        if (isQueued(uri)) {
            return true;
        }
        if (cache != null && uri != null && uri.length() > 0) {
            // A cached entry whose file is missing falls through and is downloaded again. Only an
            // existing file short-circuits with READY and ALREADY_IN_CACHE.
            if (!overwrite && cache.isCached(uri)) {
                final String oldPath = cache.getPath(uri);
                final File file = new File(oldPath);
                if (file.exists()) {
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                    // Announce that this was already downloaded
                    broadcastAlreadyInCache(uri, oldPath);
                    return true;
                }
            }
            // Do the download
            if (NetworkState.isOnline()) {
                // The status is set to QUEUED, and the directory and a fresh path are prepared
                // before the downloader intent is built, so TO_PATH reads the newly stored path.
                cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                File dir = new File(cache.getCacheDir());
                dir.mkdirs();
                final String path = cache.newPath(uri);
                cache.setPath(uri, path);
                final Intent fileIntent = new Intent(this, FileDownloader.class);
                fileIntent.putExtra("com.mivorio.dev137436.app215996.extra.FROM_URI", uri);
                fileIntent.putExtra("com.mivorio.dev137436.app215996.extra.TO_PATH", cache.getPath(uri));
                fileIntent.putExtra("com.mivorio.dev137436.app215996.extra.ACCEPT_HEADER", "audio/*");
                fileIntent.putExtra("com.mivorio.dev137436.app215996.extra.AUTOPLAY", autoplay);
                // Tagging the download with currentFile lets FileDownloaderReceiver tell whether a
                // result belongs to this cache or to a file selected earlier. The downloader is
                // always sent OVERWRITE false, and text/html responses are listed as unacceptable.
                fileIntent.putExtra("com.mivorio.dev137436.app215996.extra.AUDIO_CACHE_FILENAME", currentFile);
                fileIntent.putExtra("com.mivorio.dev137436.app215996.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    fileIntent.putExtra("com.mivorio.dev137436.app215996.extra.AUTOPLAY_INTENT", intent);
                }
                fileIntent.putExtra("com.mivorio.dev137436.app215996.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                fileIntent.putStringArrayListExtra("com.mivorio.dev137436.app215996.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter rises before startForeground and startService, so a result that
                // arrives right away decrements a count that already includes it.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(fileIntent);
                addQueued(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only sends CANCEL for entries in QUEUED or DOWNLOADING. Status, queue and counter are
     * updated later, when FileDownloader broadcasts CANCELLED.
     */
    public final void cancel(final String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(uri);
            // Only cancel if actually downloading or queued
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                final Intent intent = new Intent("com.mivorio.dev137436.app215996.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app215996.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev137436.app215996.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev137436.app215996.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the URI is cached, even if no path was recorded. When the file is already
     * gone, the entry is reset to READY and incomplete synchronously. Otherwise that reset happens
     * only after the asynchronous delete succeeds. Returns false for an uncached URI, or for a
     * null or empty URI.
     */
    public final boolean delete(final String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            if (cache.isCached(uri)) {
                final String path = cache.getPath(uri);
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    if (file.exists()) {
                        // The callback runs after the asynchronous delete. On success it resets
                        // the entry and broadcasts DELETED, and on failure it reports an error
                        // naming the path.
                        final FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                            @Override
                            public void onFileDeleted(final boolean success) {
                                if (success) {
                                    cache.setComplete(uri, false);
                                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(uri, path);
                                }
                                else {
                                    final String message = getString(R.string.unable_to_delete_file, path);
                                    broadcastError(uri, message);
                                }
                            }
                        });
                        deleter.execute(path);
                        return true;
                    }
                    else {
                        cache.setComplete(uri, false);
                        cache.setStatus(uri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Skipped for the current file and for files marked not found. Otherwise the loader runs in
     * merge mode, and the loader receiver folds the result into the live cache and deletes the
     * source.
     */
    public final void mergeAndDelete(final String filename) {
        if (filename.length() > 0) {
            boolean isNotFound = false;
            if (filename.length() > 0) {
                final SharedPreferences commonPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (commonPreferences != null) {
                    final String key = "notfound_" + filename;
                    isNotFound = commonPreferences.getBoolean(key, false);
                }
            }
            if (!isNotFound && !filename.equals(currentFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev137436.app215996.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev137436.app215996.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * These accessors delegate to the live map. Once onDestroy has cleared cache, they return an
     * empty item, false, "", or do nothing.
     */
    public final CacheItem getItem(final String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean hasEntry(final String uri) {
        if (cache != null) {
            return cache.contains(uri);
        }
        return false;
    }

    public final boolean isCached(final String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    public final String getPath(final String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        }
        return "";
    }

    public final void setStatus(final String fromUri, final CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    public final void setComplete(final String fromUri, final boolean complete) {
        if (cache != null) {
            cache.setComplete(fromUri, complete);
        }
    }

    public final void setProgress(final String fromUri, final int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    /**
     * The status travels as its enum name, and the URI goes in the FILE extra rather than
     * FROM_URI.
     */
    private void broadcastStatusChanged(final String uri, final CacheItem.CacheStatus status) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app215996.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app215996.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev137436.app215996.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);     // For same-app communication
    }

    private void broadcastDownloadingImmediately(final String fromUri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app215996.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app215996.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app215996.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);     // For same-app communication
    }

    private void broadcastAlreadyInCache(final String fromUri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app215996.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app215996.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app215996.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);     // For same-app communication
    }

    final void broadcastDownloaded(final String fromUri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app215996.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app215996.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app215996.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);     // For same-app communication
    }

    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app215996.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app215996.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);     // For same-app communication
    }

    final void broadcastDeleted(final String fromUri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app215996.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app215996.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app215996.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);     // For same-app communication
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app215996.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app215996.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);     // For same-app communication
    }

    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app215996.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app215996.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);     // For same-app communication
    }

    /**
     * Error broadcasts come in three forms: URI and message, message only, or an empty FILE with
     * no message. All share the same action, so receivers have to handle missing extras.
     */
    final void broadcastError(final String uri, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app215996.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app215996.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev137436.app215996.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);     // For same-app communication
    }

    private void broadcastError(final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app215996.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app215996.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);     // For same-app communication
    }

    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app215996.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app215996.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);     // For same-app communication
    }
}
