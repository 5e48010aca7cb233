package com.miletia.mongoose.sounds;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache (see AudioCacheService and ServiceBinder).
 */
public interface AudioCacheController {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getItem(String fromUri);

    boolean isCached(String uri);

    boolean isDownloaded(String uri);

    String getPath(String uri);

    String getTempPath(String uri);

    String getCacheDirectory();

    void setPinned(String uri, boolean pinned);

    void setStatus(String uri, CacheItem.Status status);

    /**
     * Sets the download progress of the URI, in percent.
     */
    void setStatus(String uri, int status);

    void updateProgressStatus(String uri, int percent, CacheItem.Status status);
}
