package com.miletia.mongoose.sounds;

import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name, in the
 * foreground, and broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends CancellableIntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService in the foreground, on the
     * "audio_cache" channel that AudioCacheService creates.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setOngoing(true)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        startForeground(this);
        String fileName = intent.getStringExtra("com.miletia.mongoose.sounds.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String outcome = "ERROR";
        if (cancelled) {
            outcome = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(getFileStreamPath(fileName));
                outcome = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);
        send(result(intent, "com.miletia.mongoose.sounds.AudioCacheSaver.broadcast." + outcome));
    }
}
