package com.miletia.mongoose.sounds;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file FILENAME into a new map and registers it under that name, then
 * broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CancellableIntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.miletia.mongoose.sounds.extra.FILENAME");
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String outcome = "ERROR";
        try {
            map.load(getFileStreamPath(fileName));
            if (cancelled) {
                outcome = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(fileName, map);
                outcome = "LOADED";
            }
        } catch (FileNotFoundException e) {
            outcome = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        send(result(intent, "com.miletia.mongoose.sounds.AudioCacheLoader.broadcast." + outcome));
    }
}
