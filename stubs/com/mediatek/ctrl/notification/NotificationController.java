// Stand-in for MediaTek's notification SDK (it sends phone notifications to an MTK band, a
// device): the notifications "sent to the band" are kept in a list a test can read.
package com.mediatek.ctrl.notification;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lazily created singleton that ignores its Context; sending only appends to a synchronized list
 * that getSentNotifications returns live.
 */
public class NotificationController {
    private static NotificationController instance;

    private final List<NotificationData> sent = Collections.synchronizedList(new ArrayList<NotificationData>());

    public static synchronized NotificationController getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationController();
        }
        return instance;
    }

    public void sendNotfications(NotificationData data) {
        sent.add(data);
    }

    public List<NotificationData> getSentNotifications() {
        return sent;
    }
}
