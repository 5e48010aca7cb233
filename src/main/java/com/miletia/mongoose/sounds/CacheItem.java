package com.miletia.mongoose.sounds;

/**
 * One sound in the audio cache. Its path is set once the sound has been downloaded.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String path = "";
    String tempPath = "";
    Status status = Status.READY;
    int progress;
    boolean pinned;

    /**
     * A new item standing for a sound that the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public String getPath() {
        return path;
    }

    public String getTempPath() {
        return tempPath;
    }

    public Status getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isPinned() {
        return pinned;
    }
}
