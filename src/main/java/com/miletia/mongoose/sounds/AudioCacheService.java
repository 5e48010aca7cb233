/*
 * Runs an Android service that keeps a map of downloaded audio, keyed by source URI, and drives
 * downloads, saves and loads through separate worker services whose results come back as local
 * broadcasts to four inner receivers. Requests arrive as intents in onStartCommand or as direct
 * calls through the controller interface, and each is applied to currentCache; every status change
 * stamps lastChangeTime so a later save can tell whether the map changed. Saves and loads are
 * serialized through savingFile, loadingFile and queuedFileName. activeDownloads and
 * pendingDownloads track downloads in flight so that the foreground notification is removed and
 * the map saved once the last one ends. A static registry of maps by file name lets a map be found
 * by its name without a service reference.
 */
package com.miletia.mongoose.sounds;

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
 * Implements the controller calls by forwarding them to currentCache, which is null after
 * onDestroy, so each accessor and setter checks it and falls back to an empty value or does
 * nothing.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Static, so it outlives any one service instance; it stays null until the first non-empty
     * name is registered, which is why every reader checks it for null first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Capacity argument passed to every new AudioCacheMap this service creates, both in the field
     * initializer and in onCreate and switchCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
    /**
     * Name of the cache file currentCache belongs to; empty until switchCache sets it, and stamped
     * into each download request so that results can later be matched against the cache that asked
     * for them.
     */
    String currentFileName = "";
    /**
     * File name a loader run is under way for, or empty; a repeated load of the same name is
     * skipped while it is set, and loader results naming any other file are ignored.
     */
    private String loadingFile;
    /**
     * File name a saver run is under way for, or empty; startSaving refuses a second save of the
     * same name, and saver results naming other files are ignored.
     */
    private String savingFile;
    /**
     * A load requested while a save runs; the saver receiver starts it once that save reports
     * success, cancellation or error, then clears it.
     */
    private String queuedFileName = "";
    /**
     * Wall-clock times of the last map change and the last confirmed save; a change counts as
     * unsaved while lastChangeTime is later, e.g. a change at 5000 after a save at 4000.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Count of downloads this instance started; download() raises it together with the foreground
     * notification, and each counted end lowers it, floored at zero so extra results cannot drive
     * it negative.
     */
    private int activeDownloads;
    /**
     * URIs of downloads in flight, created lazily and set back to null whenever it empties, so
     * isPending has to treat null as an empty set.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheController.StatusListener statusListener;
    /**
     * Local broadcast channel used both for the outgoing status broadcasts and for registering the
     * worker receivers; it is set in onCreate, so no broadcast helper can run before that.
     */
    LocalBroadcastManager broadcaster;
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        // Null or empty names are ignored; a null map unregisters the name instead of storing it,
        // since ConcurrentHashMap cannot hold null values.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(fileName, map);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }
    /**
     * Records in private preferences that a cache file was not found, under a key built from a
     * fixed prefix and the file name; apply writes it in the background without blocking the
     * caller.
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
     * Receives delete outcomes from the cache map and turns them into a DELETED broadcast with the
     * source URI and path, or an ERROR broadcast with a message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override public final void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Created while the instance is constructed; deleteListener is declared above, so it is
     * already set here, but statusCallback below is still null at this point, which is why
     * onCreate attaches it afterwards.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Each status change stamps lastChangeTime so hasPendingChanges turns true and the next
     * saveIfChanged writes the map; the change is then rebroadcast and passed on to statusListener
     * when one is set.
     */
    private AudioCacheController.StatusListener statusCallback = new AudioCacheController.StatusListener() {
        @Override public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Returns the part after the last slash, or after the last backslash only when there is no
     * slash, e.g. music/a/b.mp3 gives b.mp3 and C:\x\y.ogg gives y.ogg; null gives an empty string
     * and a name without separators comes back unchanged.
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int i = path.lastIndexOf('/');
        if (i < 0) {
            i = path.lastIndexOf('\\');
        }
        if (i >= 0) {
            path = path.substring(i + 1);
        }
        return path;
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }
    // Takes over the cache registered under fileName, merges the current one into it and deletes its file.
    private boolean mergeCache(String fileName) {
        // Only a non-empty name other than currentFileName that has a registered map is merged; in
        // every other case false is returned and nothing changes.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap fromCache = AudioCacheService.getCacheMap(fileName);
            if (fromCache != null) {
                AudioCacheMap toCache = currentCache;
                // The adopted map takes over this service's listeners, so its deletes and status
                // changes are reported through this instance from now on.
                fromCache.deleteListener = deleteListener;
                fromCache.statusListener = statusCallback;
                // The current map's entries go into the adopted one; the identity check keeps a
                // map from being merged into itself.
                if (fromCache != toCache && toCache != null) {
                    fromCache.mergeFrom(toCache);
                }
                currentCache = fromCache;
                // The merged map is registered under the current file name, so that name now
                // resolves to it instead of the map it replaced.
                AudioCacheService.registerCacheMap(currentFileName, currentCache);
                // getFileStreamPath resolves the name inside the app's private files directory;
                // the delete runs as a background task and its result is ignored.
                File cacheFile = getFileStreamPath(fileName);
                String cacheFilePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override public final void onResult(boolean result) {
                        }
                    }).execute(cacheFilePath);
                }
                // Marking the merged name as not found and dropping it from the registry leaves
                // only the current name pointing at the merged data.
                AudioCacheService.markNotFound(this, fileName);
                if (AudioCacheService.cacheMaps != null) {
                    AudioCacheService.cacheMaps.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Starts a save of the current file only when a status change came after the last confirmed
     * save.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            saveCache(currentFileName);
        }
    }
    /**
     * Tells listeners that a requested download was skipped because the cached file is already on
     * disk at toPath.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.miletia.mongoose.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.miletia.mongoose.sounds.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.miletia.mongoose.sounds.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new ServiceBinder wrapping this instance, so bound clients call
        // the controller methods directly.
        return new ServiceBinder<>(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // NetworkChecker gets the application context rather than this service, so download() can
        // query network availability later.
        NetworkChecker.setContext(getApplicationContext());
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; this channel id must match the one
        // given to the builder in getNotificationBuilder, and low importance with no lights,
        // vibration or badge keeps the download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Recreates the map if it was cleared or is the shared EMPTY placeholder, then attaches
        // statusCallback, which the field initializer could not yet supply.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = statusCallback;
        // Each receiver is registered only once per instance; its filter lists exactly the actions
        // its onReceive handles, with the default category added to match the worker broadcasts.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.miletia.mongoose.sounds.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.miletia.mongoose.sounds.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.miletia.mongoose.sounds.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.miletia.mongoose.sounds.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.miletia.mongoose.sounds.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.miletia.mongoose.sounds.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.miletia.mongoose.sounds.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.miletia.mongoose.sounds.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, intentFilter);
            // Clearing savingFile here lets the first save start, since startSaving skips a name
            // equal to savingFile.
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.miletia.mongoose.sounds.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.miletia.mongoose.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.miletia.mongoose.sounds.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.miletia.mongoose.sounds.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, intentFilter);
            // Clearing loadingFile here lets the first load start, since loadCacheFile skips a
            // name equal to loadingFile.
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.miletia.mongoose.sounds.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.miletia.mongoose.sounds.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.miletia.mongoose.sounds.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so worker results arriving after this point no longer
        // reach this instance.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is cleared before saveIfChanged runs below, so the final save is not
            // skipped as a duplicate of one still marked as running.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Unsaved changes are handed to the saver before the map reference is released.
        saveIfChanged();
        // The map can stay reachable through the static registry, so its listeners are detached to
        // stop it calling back into this destroyed instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }
    /**
     * The status travels as its enum name, so receivers compare against CacheItem.Status names.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.miletia.mongoose.sounds.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.miletia.mongoose.sounds.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.miletia.mongoose.sounds.extra.FILE", fromUri);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    /**
     * Both times start at zero, so nothing is pending until the first status change; e.g. a change
     * at 1200 after a save at 1000 is pending, and a save confirmed at 1500 clears it.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is read without a null check, so each start intent must carry one; START and
        // SET_ITEM are accepted and do nothing.
        String action = intent.getAction();
        if (action.equals("com.miletia.mongoose.sounds.AudioCache.action.START")) {
        } else if (action.equals("com.miletia.mongoose.sounds.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.miletia.mongoose.sounds.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; with ONLY_IF_CHANGED
            // set, the save happens only while changes are pending.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            if (!intent.getBooleanExtra("com.miletia.mongoose.sounds.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.miletia.mongoose.sounds.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saves; if both names are empty, loadCacheFile ignores the
            // request.
            String fileName = intent.getStringExtra("com.miletia.mongoose.sounds.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // A load waits for a running save, which starts it when it ends.
            if (savingFile != null && savingFile.length() > 0) {
                queuedFileName = fileName;
            } else {
                loadCacheFile(fileName);
            }
        } else if (action.equals("com.miletia.mongoose.sounds.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.miletia.mongoose.sounds.AudioCache.action.DOWNLOAD")) {
            // Forwards overwrite, autoplay and the optional PendingIntent to download, whose
            // boolean result is dropped here.
            String fromUri = intent.getStringExtra("com.miletia.mongoose.sounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.miletia.mongoose.sounds.extra.OVERWRITE", false);
            download(fromUri, overwrite, intent.getBooleanExtra("com.miletia.mongoose.sounds.extra.AUTOPLAY", false), intent.getParcelableExtra("com.miletia.mongoose.sounds.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.miletia.mongoose.sounds.AudioCache.action.DELETE")) {
            // Removes the cached file for FROM_URI; a URI that is not in the map is ignored.
            String uri = intent.getStringExtra("com.miletia.mongoose.sounds.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed unless new start intents are pending.
        return Service.START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }
    /**
     * Saves whatever map is current under the given name; startSaving drops an empty name and a
     * name that is already being saved.
     */
    final void saveCache(String fileName) {
        startSaving(fileName, currentCache);
    }
    @Override
    public final void setStatus(String uri, int status) {
        // Each setter forwards to currentCache and does nothing once onDestroy has set it to null.
        if (currentCache != null) {
            currentCache.setProgress(uri, status);
        }
    }
    @Override
    public final void updateProgressStatus(String uri, int percent, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgress(uri, percent, status);
        }
    }
    @Override
    public final void setStatus(String uri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(uri, status);
        }
    }
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.miletia.mongoose.sounds.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.miletia.mongoose.sounds.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.miletia.mongoose.sounds.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.miletia.mongoose.sounds.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.miletia.mongoose.sounds.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.miletia.mongoose.sounds.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    /**
     * Makes the map registered under fileName current. If none exists, a fresh map is registered
     * under the name and a loader run is started to fill it; otherwise the existing map adopts
     * this service's listeners and, with merge set, takes in the previous map's entries.
     * currentFileName changes in both cases, after the load request was made.
     */
    final void switchCache(String fileName, boolean merge) {
        AudioCacheMap fromCache = AudioCacheService.getCacheMap(fileName);
        if (fromCache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = statusCallback;
            AudioCacheService.registerCacheMap(fileName, currentCache);
            loadCacheFile(fileName);
        } else {
            fromCache.deleteListener = deleteListener;
            fromCache.statusListener = statusCallback;
            if (merge && currentCache != null && fromCache != currentCache) {
                fromCache.mergeFrom(currentCache);
            }
            currentCache = fromCache;
        }
        currentFileName = fileName;
    }
    @Override
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already in flight counts as accepted without starting a second transfer.
        if (isPending(fromUri)) {
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, a cached entry whose file is still on disk is marked READY and
            // reported at once; a cached entry whose file is gone falls through to a fresh
            // download.
            if (!overwrite && currentCache.isCached(fromUri)) {
                final String filePath = currentCache.getPath(fromUri);
                File downloadedFile = new File(filePath);
                if (downloadedFile.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }
            // With no network nothing is started, the status stays as it was and false is
            // returned.
            if (NetworkChecker.isAvailable()) {
                // Only a download that starts raises activeDownloads, which its result balances.
                Notification notification = getNotificationBuilder().setContentText("").build();
                showForegroundNotification(notification);
                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // The cache directory is created on demand; mkdirs returns false when it already
                // exists, and that result is ignored here.
                final File cacheDirectoryFile = new File(currentCache.getDirectory());
                cacheDirectoryFile.mkdirs();
                // A temp path is stored on the entry before the worker starts, while the worker
                // itself receives the final path as TO_PATH.
                String tempFilePath = currentCache.createTempPath(fromUri);
                currentCache.setTempPath(fromUri, tempFilePath);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.miletia.mongoose.sounds.extra.FROM_URI", fromUri);
                intent.putExtra("com.miletia.mongoose.sounds.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("com.miletia.mongoose.sounds.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.miletia.mongoose.sounds.extra.AUTOPLAY", autoplay);
                // The cache file name lets the receiver tell later whether the result still
                // belongs to the current map.
                intent.putExtra("com.miletia.mongoose.sounds.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.miletia.mongoose.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.miletia.mongoose.sounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.miletia.mongoose.sounds.extra.OVERWRITE", false);
                // The accept header asks for audio, and text/html is passed to the worker as an
                // unacceptable response type.
                ArrayList<String> unacceptableMimes = new ArrayList<>();
                unacceptableMimes.add("text/html");
                intent.putStringArrayListExtra("com.miletia.mongoose.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
                startService(intent);
                // Recorded as pending only after the worker is started, so isPending turns away
                // repeat requests for the URI from here on.
                addPendingDownload(fromUri);
                return true;
            }
        }
        // False means nothing was started: no map, a null or empty URI, or no network.
        return false;
    }
    @Override
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }
    /**
     * Starts a loader for a non-empty name unless that same name is already loading; a queued
     * request for the same name is cleared because this run covers it.
     */
    final void loadCacheFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.miletia.mongoose.sounds.extra.FILENAME", fileName);
                loadingFile = fileName;
                startService(intent);
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }
    /**
     * Applies FileDownloader results to the current map. A result is used when it was requested
     * for the current cache file, or when the current map already reports the URI as downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final AudioCacheService service = AudioCacheService.this;
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.miletia.mongoose.sounds.extra.AUDIO_CACHE_FILENAME");
            // Compares against the file name recorded when the download was requested, so results
            // for requests made before a switchCache count as foreign.
            boolean isSameCache = (audioCacheFileName != null && audioCacheFileName.equals(service.currentFileName));
            // DOWNLOADING adds the URI to the pending set, but not to activeDownloads, which only
            // download() raises.
            if ("com.miletia.mongoose.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.mongoose.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isSameCache || service.currentCache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.miletia.mongoose.sounds.extra.TO_PATH");
                        service.currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        service.addPendingDownload(fromUri);
                        service.broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.miletia.mongoose.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.mongoose.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isSameCache || service.currentCache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.miletia.mongoose.sounds.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED; an autoplay
                        // PendingIntent that was already cancelled is skipped silently.
                        service.currentCache.setPinned(fromUri, true);
                        service.currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.miletia.mongoose.sounds.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.miletia.mongoose.sounds.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URI is removed from pendingDownloads, because
                        // isPending would return false afterwards.
                        boolean hasNotification = (isSameCache || service.isPending(fromUri));
                        if (service.pendingDownloads != null) {
                            service.pendingDownloads.remove(fromUri);
                            if (service.pendingDownloads.isEmpty()) {
                                service.pendingDownloads = null;
                            }
                        }
                        service.broadcastDownloaded(fromUri, toPath);
                        // When the last counted download ends, the count is floored at zero, the
                        // map is saved if changed and stopForeground(true) removes the
                        // notification.
                        if (hasNotification) {
                            service.activeDownloads--;
                            if (service.activeDownloads <= 0) {
                                service.activeDownloads = 0;
                                service.saveIfChanged();
                                service.stopForeground(true);
                            }
                        }
                    }
                    if (!isSameCache) {
                        // Downloaded for another cache file: let the updater record it there.
                        String toPath = intent.getStringExtra("com.miletia.mongoose.sounds.extra.TO_PATH");
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
                            if (toPath != null && toPath.length() > 0) {
                                // The updater gets all original extras plus the target cache file,
                                // key and path; its SAVED, CANCELLED or ERROR result comes back to
                                // AudioCacheUpdaterReceiver. This also runs when the URI was
                                // handled above through isDownloaded.
                                Intent updateIntent = new Intent("com.miletia.mongoose.sounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, service.getApplicationContext(), AudioCacheUpdater.class);
                                updateIntent.putExtras(intent.getExtras());
                                updateIntent.putExtra("com.miletia.mongoose.sounds.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                                updateIntent.putExtra("com.miletia.mongoose.sounds.extra.KEY", fromUri);
                                updateIntent.putExtra("com.miletia.mongoose.sounds.extra.PATH", toPath);
                                ContextCompat.startForegroundService(service, updateIntent);
                            }
                        }
                    }
                }
            } else if ("com.miletia.mongoose.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.mongoose.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isSameCache || service.currentCache.isDownloaded(fromUri)) {
                        // Missing byte counts default to zero; the values are narrowed to int for
                        // setProgress, and notifying under the foreground id updates the same
                        // notice in place.
                        long progress = intent.getLongExtra("com.miletia.mongoose.sounds.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.miletia.mongoose.sounds.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.miletia.mongoose.sounds.extra.TO_PATH");
                        // Only the last path segment of TO_PATH is shown as the notification text.
                        String fileName = toPath != null ? fileNameOf(toPath) : "";
                        Notification notification = service.getNotificationBuilder().setContentText(fileName).setProgress((int) total, (int) progress, false).build();
                        service.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.miletia.mongoose.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.mongoose.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isSameCache || service.currentCache.isDownloaded(fromUri)) {
                        // A cancel marks the entry CANCELLED; only a counted download releases its
                        // pending entry and lowers the counter.
                        service.currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean hasNotification = (isSameCache || service.isPending(fromUri));
                        if (hasNotification) {
                            if (service.pendingDownloads != null) {
                                service.pendingDownloads.remove(fromUri);
                                if (service.pendingDownloads.isEmpty()) {
                                    service.pendingDownloads = null;
                                }
                            }
                            service.activeDownloads--;
                            if (service.activeDownloads <= 0) {
                                service.activeDownloads = 0;
                                service.saveIfChanged();
                                service.stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.miletia.mongoose.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.mongoose.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isSameCache || service.currentCache.isDownloaded(fromUri)) {
                        service.currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                        // A worker's message is sent in the FILE extra; without one,
                        // broadcastError sends an empty FILE instead.
                        String errorMessage = intent.getStringExtra("com.miletia.mongoose.sounds.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.miletia.mongoose.sounds.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.miletia.mongoose.sounds.extra.FILE", errorMessage);
                            service.broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            service.broadcastError();
                        }
                        boolean hasNotification = (isSameCache || service.isPending(fromUri));
                        if (hasNotification) {
                            if (service.pendingDownloads != null) {
                                service.pendingDownloads.remove(fromUri);
                                if (service.pendingDownloads.isEmpty()) {
                                    service.pendingDownloads = null;
                                }
                            }
                            service.activeDownloads--;
                            if (service.activeDownloads <= 0) {
                                service.activeDownloads = 0;
                                service.saveIfChanged();
                                service.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheSaver results. Only a result naming savingFile counts, so a stale result
     * for another name cannot end the save that is running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final AudioCacheService service = AudioCacheService.this;
            String action = intent.getAction();
            if ("com.miletia.mongoose.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.mongoose.sounds.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(service.savingFile)) {
                        // Only a confirmed save moves lastSaveTime, which ends hasPendingChanges
                        // until the next status change.
                        service.lastSaveTime = System.currentTimeMillis();
                        service.broadcastSaved(fileName);
                        service.savingFile = "";
                        // A load queued behind this save starts now; e.g. a LOAD_CACHE for b that
                        // arrived while a was saving runs as soon as a reports.
                        if (service.queuedFileName != null && service.queuedFileName.length() > 0) {
                            service.loadCacheFile(service.queuedFileName);
                            service.queuedFileName = "";
                        }
                    }
                }
            } else if ("com.miletia.mongoose.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Cancellation and error free the save slot as well, so a queued load still starts
                // after a save that did not complete.
                String fileName = intent.getStringExtra("com.miletia.mongoose.sounds.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(service.savingFile)) {
                        service.broadcastCancelled(fileName);
                        service.savingFile = "";
                        if (service.queuedFileName != null && service.queuedFileName.length() > 0) {
                            service.loadCacheFile(service.queuedFileName);
                            service.queuedFileName = "";
                        }
                    }
                }
            } else if ("com.miletia.mongoose.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.mongoose.sounds.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(service.savingFile)) {
                        service.broadcastError();
                        service.savingFile = "";
                        if (service.queuedFileName != null && service.queuedFileName.length() > 0) {
                            service.loadCacheFile(service.queuedFileName);
                            service.queuedFileName = "";
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheLoader results. A MERGE_AND_DELETE result folds the loaded file into the
     * current cache through mergeCache; any other result counts only when it names loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final AudioCacheService service = AudioCacheService.this;
            final String action = intent.getAction();
            boolean mergeAndDelete = false;
            if ("com.miletia.mongoose.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.mongoose.sounds.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    mergeAndDelete = intent.getBooleanExtra("com.miletia.mongoose.sounds.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // The change is stamped only when the merge happened, so the merged map is
                        // written by the next saveIfChanged.
                        boolean success = service.mergeCache(fileName);
                        if (success) {
                            service.lastChangeTime = System.currentTimeMillis();
                            service.broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(service.loadingFile)) {
                        // The loaded map becomes current with the previous entries merged in;
                        // stamping lastChangeTime makes the next saveIfChanged write the merged
                        // result.
                        service.switchCache(fileName, true);
                        if (fileName.equals(service.queuedFileName)) {
                            service.queuedFileName = "";
                        }
                        service.lastChangeTime = System.currentTimeMillis();
                        service.broadcastLoaded(fileName);
                        service.loadingFile = "";
                    }
                }
            } else if ("com.miletia.mongoose.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.mongoose.sounds.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(service.loadingFile)) {
                        service.broadcastCancelled(fileName);
                        service.loadingFile = "";
                    }
                }
            } else if ("com.miletia.mongoose.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.mongoose.sounds.extra.FILENAME");
                boolean mergeOnly = intent.getBooleanExtra("com.miletia.mongoose.sounds.extra.MERGE_AND_DELETE", false);
                // For a merge-only run a missing file is recorded in preferences and no error is
                // broadcast.
                if (mergeOnly) {
                    markNotFound(service, fileName);
                } else if (fileName != null) {
                    if (fileName.equals(service.loadingFile)) {
                        service.broadcastError();
                        service.loadingFile = "";
                    }
                }
            } else if ("com.miletia.mongoose.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.mongoose.sounds.extra.FILENAME");
                boolean mergeOnly = intent.getBooleanExtra("com.miletia.mongoose.sounds.extra.MERGE_AND_DELETE", false);
                // Errors from merge-only runs are dropped; other errors end the load only when
                // they name loadingFile.
                if (!mergeOnly) {
                    if (fileName != null) {
                        if (fileName.equals(service.loadingFile)) {
                            service.broadcastError();
                            service.loadingFile = "";
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheUpdater results for downloads that finished under another cache file. A
     * key still pending releases pendingDownloads and activeDownloads as a direct download result
     * would, and every SAVED key is broadcast as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final AudioCacheService service = AudioCacheService.this;
            String action = intent.getAction();
            if ("com.miletia.mongoose.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.miletia.mongoose.sounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.miletia.mongoose.sounds.extra.PATH");
                    if (intent.getBooleanExtra("com.miletia.mongoose.sounds.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.miletia.mongoose.sounds.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (service.isPending(key)) {
                        if (service.pendingDownloads != null) {
                            service.pendingDownloads.remove(key);
                            if (service.pendingDownloads.isEmpty()) {
                                service.pendingDownloads = null;
                            }
                        }
                        service.broadcastDownloaded(key, path);
                        service.activeDownloads--;
                        if (service.activeDownloads <= 0) {
                            service.activeDownloads = 0;
                            service.saveIfChanged();
                            service.stopForeground(true);
                        }
                    } else {
                        service.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.miletia.mongoose.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation and error change only the counters, and only for keys still
                // pending; nothing is broadcast for them.
                String key = intent.getStringExtra("com.miletia.mongoose.sounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (service.isPending(key)) {
                        if (service.pendingDownloads != null) {
                            service.pendingDownloads.remove(key);
                            if (service.pendingDownloads.isEmpty()) {
                                service.pendingDownloads = null;
                            }
                        }
                        service.activeDownloads--;
                        if (service.activeDownloads <= 0) {
                            service.activeDownloads = 0;
                            service.saveIfChanged();
                            service.stopForeground(true);
                        }
                    }
                }
            } else if ("com.miletia.mongoose.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.miletia.mongoose.sounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (service.isPending(key)) {
                        if (service.pendingDownloads != null) {
                            service.pendingDownloads.remove(key);
                            if (service.pendingDownloads.isEmpty()) {
                                service.pendingDownloads = null;
                            }
                        }
                        service.activeDownloads--;
                        if (service.activeDownloads <= 0) {
                            service.activeDownloads = 0;
                            service.saveIfChanged();
                            service.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Used both by the map's delete listener and by deleteCachedFile once its background delete
     * succeeds.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.miletia.mongoose.sounds.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.miletia.mongoose.sounds.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.miletia.mongoose.sounds.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    /**
     * Every call raises activeDownloads, so each call has to be matched by one end-of-download
     * decrement; startForeground replaces any notice already shown under the same id.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Registers the map under the name before starting the saver, so getCacheMap(fileName) returns
     * it while the save runs; a name equal to savingFile is skipped.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(fileName, cache);
            intent.putExtra("com.miletia.mongoose.sounds.extra.FILENAME", fileName);
            savingFile = fileName;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }
    @Override
    public final void setPinned(String uri, boolean pinned) {
        if (currentCache != null) {
            currentCache.setPinned(uri, pinned);
        }
    }
    private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.miletia.mongoose.sounds.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.miletia.mongoose.sounds.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.miletia.mongoose.sounds.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.miletia.mongoose.sounds.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.miletia.mongoose.sounds.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.miletia.mongoose.sounds.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.miletia.mongoose.sounds.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.miletia.mongoose.sounds.extra.FILE", "");
        broadcaster.sendBroadcast(broadcastIntent);
    }
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.miletia.mongoose.sounds.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.miletia.mongoose.sounds.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.miletia.mongoose.sounds.extra.FILE", fromUri);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    /**
     * False for a null URI or while the set is null, which stands for no downloads in flight.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }
    /**
     * The set is created on first use because each place that removes a URI sets it back to null
     * when it empties.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }
    @Override
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }
    @Override
    public final boolean deleteCachedFile(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (currentCache.isCached(fromUri)) {
                final String filePath = currentCache.getPath(fromUri);
                if (filePath != null && filePath.length() > 0) {
                    File f = new File(filePath);
                    if (f.exists()) {
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override public final void onResult(boolean success) {
                                if (success) {
                                    currentCache.setPinned(fromUri, false);
                                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                    } else {
                        currentCache.setPinned(fromUri, false);
                        currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Built once and reused, so content text and progress set by earlier callers persist until
     * overwritten; setOnlyAlertOnce keeps progress updates from alerting again, and setOngoing
     * keeps the notice from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    @Override
    public final CacheItem getItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }
    @Override
    public final boolean isDownloaded(String uri) {
        if (currentCache != null) {
            return currentCache.isDownloaded(uri);
        }
        return false;
    }
    @Override
    public final boolean isCached(String uri) {
        if (currentCache != null) {
            return currentCache.isCached(uri);
        }
        return false;
    }
    @Override
    public final String getPath(String uri) {
        if (currentCache != null) {
            return currentCache.getPath(uri);
        }
        return "";
    }
    @Override
    public final String getTempPath(String uri) {
        if (currentCache != null) {
            return currentCache.getTempPath(uri);
        }
        return "";
    }
}
