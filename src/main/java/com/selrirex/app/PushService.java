package com.selrirex.app;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Empfaengt Erinnerungen als Data-Nachricht und reicht sie an {@link TodoNotifier} weiter.
 * Bei einem neuen Token meldet sich das Geraet erneut fuer Push an.
 */
public class PushService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Messages without a data part are dropped. Individual keys may still be missing and are
        // passed on as null.
        if (data == null || data.isEmpty()) return;
        TodoNotifier.deliver(this,
                data.get("id"),
                data.get("title"),
                data.get("text"),
                data.get("url"));
    }

    @Override
    public void onNewToken(String token) {
        // onNewToken runs off the main thread; registration is posted to the main thread.
        new Handler(Looper.getMainLooper())
                .post(() -> TodoNotifier.registerPush(getApplicationContext()));
    }
}
