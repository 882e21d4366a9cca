/*
 * Compares each order's status in a fetched JSON array with the status stored for it in shared
 * preferences, and builds a message when a known order changes to status 1, 2 or 3. Orders seen
 * for the first time are only recorded as a baseline. All writes go through one editor that is
 * applied after the loop, and the notifications are posted after that.
 */
package com.renralia.sign;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 换钱订单状态监测：与上一次记录的状态对比，
 * 状态变为转账中/转账成功/已取消时发通知。
 * 首次出现的订单只记基线，不发通知。
 */
public final class ExchWatch {

    private static final String PREF = "xs_exch_seen";
    /**
     * Added to each notification id so that messages posted within the same millisecond get
     * different ids.
     */
    private static int seq = 0;

    private ExchWatch() {}

    public static synchronized void check(Context ctx, JSONArray orders) {
        if (ctx == null || orders == null) return;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            List<String> msgs = new ArrayList<>();

            for (int i = 0; i < orders.length(); i++) {
                JSONObject o = orders.optJSONObject(i);
                if (o == null) continue;
                String no = o.optString("no");
                if (no == null || no.isEmpty()) continue;
                int st = o.optInt("status", 0);
                String key = "o" + no;
                boolean had = sp.contains(key);
                // -1 is only a default value; had tells a stored status apart from a missing key.
                int prev = sp.getInt(key, -1);

                if (had && prev != st) {
                    String amt = o.optString("amount_text");
                    String to = o.optString("to_text");
                    if (st == 2) msgs.add("换钱成功！" + amt + " 元已转账到你的" + to + "账户");
                    else if (st == 1) msgs.add("订单 " + amt + " 元已确认，正在转账");
                    else if (st == 3) msgs.add("订单 " + amt + " 元已取消");
                }
                // The stored status is written only for new or changed orders, so other statuses
                // are still tracked even when they produce no message.
                if (!had || prev != st) ed.putInt(key, st);
            }
            ed.apply();

            for (String m : msgs) {
                seq++;
                Notif.post(ctx, (int) (System.currentTimeMillis() % 100000) + seq, "换钱通知", m);
            }
        } catch (Throwable ignored) {}
    }
}
