package com.miletia.mongoose.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An IntentService whose work stops when the service is stopped (cancelled is then set), and
 * that reports its results by local broadcast.
 */
abstract class CancellableIntentService extends IntentService {

    protected volatile boolean cancelled;

    CancellableIntentService(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * A broadcast of action that carries back the extras of the intent that started the work.
     */
    static Intent result(Intent startIntent, String action) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(startIntent);
        return broadcastIntent;
    }

    void send(Intent broadcastIntent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
