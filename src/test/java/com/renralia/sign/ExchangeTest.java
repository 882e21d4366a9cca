package com.renralia.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8, 9, 12: exchange page, order watching with notifications, notification permission. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest extends Harness {
    static final String CARD = "CARD123456";

    private ActivityController<MainActivity> exchangeTab() {
        unlock();
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("xs_tab", 2)).setup();
    }

    private JSONObject orders() throws Exception { return Net.exchangeGet(CARD, "dev", "orders"); }

    private void submit(View root, String yuan) {
        first(root, EditText.class).setText(yuan);
        click(root, "提交订单");
    }

    @Test public void configQrOrderAndCancel() throws Exception {
        Files.writeString(new File(data, "exchange.properties").toPath(),
                "min=1000\nmax=50000\ntiers=5000:100,50000:300\nnotice=\\u591c\\u95f4\\u4e0d\\u5904\\u7406\n");
        MainActivity m = exchangeTab().get();
        View root = m.getWindow().getDecorView();
        waitFor(() -> shows(root, "夜间不处理"));
        assertTrue(shows(root, "单笔不能超过 500 元"));

        submit(root, "5");
        assertEquals("单笔最少 10.00 元", ShadowToast.getTextOfLatestToast());
        submit(root, "20");
        assertEquals("请先上传微信收款码", ShadowToast.getTextOfLatestToast());
        assertEquals(0, orders().getJSONArray("orders").length());

        File jpg = new File(m.getCacheDir(), "qr.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(60, 60, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        for (int i = 0; i < 2; i++) {   // alipay, then wechat
            click(root, "上传收款码");
            Intent pick = shadowOf(m).getNextStartedActivityForResult().intent;
            shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
            final int bound = i + 1;
            waitFor(() -> texts(root).stream().filter("已绑定"::equals).count() == bound);
        }

        submit(root, "20");
        waitFor(() -> shows(root, "金额 20.00 元 · 手续费 1.00 元 · 实付 21.00 元"));
        assertTrue(shows(root, "待处理"));
        click(root, "取消订单");
        waitFor(() -> shows(root, "已取消"));
        assertEquals(3, orders().getJSONArray("orders").getJSONObject(0).getInt("status"));
    }

    @Test public void statusChangedAtTheStandInIsNotifiedAndOpensTheExchangeTab() throws Exception {
        Net.exchangeQr(CARD, "dev", "wechat", new byte[] {1, 2, 3});
        Net.exchangePost(CARD, "dev", "sub=create&amount=20.00&from=alipay&to=wechat");
        String no = orders().getJSONArray("orders").getJSONObject(0).getString("no");
        unlock();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));   // first poll: the baseline
        waitFor(() -> app.getSharedPreferences("xs_exch_seen", 0).contains("o" + no));

        post("/staff/order", "card=" + CARD + "&no=" + no + "&status=2&note=ok");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("换钱成功！20.00 元已转账到你的微信账户", shadowOf(n).getContentText());

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        c.newIntent(tap);
        View root = c.get().getWindow().getDecorView();
        waitFor(() -> shows(root, "我的订单") && shows(root, "转账成功"));
    }

    @Test public void notificationPermissionIsAskedOnlyWhenOff() {
        unlock();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        MainActivity on = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(on).getLastRequestedPermission());
        assertTrue(nm.getNotificationChannel("xs_exch") != null);
        shadowOf(nm).setNotificationsEnabled(false);
        MainActivity off = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(off).getLastRequestedPermission().requestedPermissions[0]);
    }

    private void post(String path, String form) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(System.getProperty("xs.server") + path).openConnection();
        h.setDoOutput(true);
        h.getOutputStream().write(form.getBytes("UTF-8"));
        assertTrue(new String(h.getInputStream().readAllBytes(), "UTF-8").contains("\"ok\":true"));
    }
}
