package com.norvero.go.plugins;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MdPushService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // لا نتعامل إلا مع رسائل الإيقاظ (t=wake) فنستطلع فورًا
        if (!"wake".equals(message.getData().get("t"))) return;
        NotifyPoller.poll(getApplicationContext());
    }

    @Override
    public void onNewToken(String token) {
        // نحفظ الرمز الجديد في التفضيلات
        NotifyPoller.prefs(getApplicationContext()).edit().putString("push_token", token).apply();
    }
}
