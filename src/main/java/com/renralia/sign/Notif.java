package com.renralia.sign;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.app.Notification;

/** 换钱订单通知：渠道、权限判断、发送（点开进换钱页）。 */
public final class Notif {
    private static final String CH = "xs_exch";
    private Notif() {}

    public static void ensureChannel(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null && nm.getNotificationChannel(CH) == null)
            nm.createNotificationChannel(new NotificationChannel(CH, "换钱通知", NotificationManager.IMPORTANCE_HIGH));
    }

    /** 通知总开关与本渠道都开着。 */
    public static boolean allowed(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null || !nm.areNotificationsEnabled()) return false;
        NotificationChannel c = nm.getNotificationChannel(CH);
        return c == null || c.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    public static void post(Context ctx, int id, String title, String msg) {
        ensureChannel(ctx);
        Intent i = new Intent(ctx, MainActivity.class).putExtra("xs_tab", 2)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, id, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(ctx, CH)
                .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(msg)
                .setStyle(new Notification.BigTextStyle().bigText(msg))
                .setContentIntent(pi).setAutoCancel(true).build();
        ctx.getSystemService(NotificationManager.class).notify(id, n);
    }
}
