package com.miletia.mongoose.sounds;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file that it was made for (AUDIO_CACHE_FILENAME):
 * KEY downloaded at PATH, in that file's registered map, else in the file itself, and saves it.
 * Broadcasts SAVED, CANCELLED or ERROR with the extras it was started with.
 */
public class AudioCacheUpdater extends CancellableIntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.miletia.mongoose.sounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        AudioCacheSaver.startForeground(this);
        String fileName = intent.getStringExtra("com.miletia.mongoose.sounds.extra.AUDIO_CACHE_FILENAME");
        String outcome = "ERROR";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) {
                    map.load(file);
                }
            }
            if (cancelled) {
                outcome = "CANCELLED";
            } else {
                map.setDownloaded(intent.getStringExtra("com.miletia.mongoose.sounds.extra.KEY"),
                        intent.getStringExtra("com.miletia.mongoose.sounds.extra.PATH"));
                map.save(file);
                outcome = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        stopForeground(true);
        send(result(intent, "com.miletia.mongoose.sounds.AudioCacheUpdater.broadcast." + outcome));
    }
}
