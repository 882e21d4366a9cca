/*
 * Persists activation state (card, expiry in epoch seconds, display text, save time) and a skipped
 * update version in one private SharedPreferences file. unlocked and daysLeft compare the stored
 * expiry with the current time in seconds.
 */
package com.renralia.sign;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/** 本地激活状态存储 */
public final class Store {
    private static final String SP = "xs_sign";
    private final SharedPreferences sp;

    /**
     * The application context is used so that a held Store does not keep an Activity alive.
     */
    public Store(Context c) { sp = c.getApplicationContext().getSharedPreferences(SP, Context.MODE_PRIVATE); }

    /** ANDROID_ID（缺失或过短时用时间戳哈希代替）-> 大写 -> 加 XS- 前缀 */
    public static String deviceId(Context c) {
        String v = "";
        try { v = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID); } catch (Throwable ignored) {}
        if (v == null || v.length() < 6)
            v = "dev" + Integer.toHexString(String.valueOf(System.currentTimeMillis()).hashCode());
        return "XS-" + v.toUpperCase();
    }

    public String card()       { return sp.getString("card", ""); }
    public long   expire()     { return sp.getLong("expire", 0); }
    public String expireText() { return sp.getString("expire_text", ""); }

    public void save(String card, long expire, String expireText) {
        // check_at is stamped in milliseconds, while expire is stored in seconds.
        sp.edit().putString("card", card).putLong("expire", expire)
          .putString("expire_text", expireText).putLong("check_at", System.currentTimeMillis()).apply();
    }

    /**
     * This removes every key, including skip_ver.
     */
    public void clear() { sp.edit().clear().apply(); }

    /** 已"跳过"的更新版本号 */
    public String skippedVersion()          { return sp.getString("skip_ver", ""); }
    public void   skipVersion(String ver)   { sp.edit().putString("skip_ver", ver == null ? "" : ver).apply(); }
    /** 上次保存卡密信息的时间戳（毫秒） */
    public long   lastCheck()               { return sp.getLong("check_at", 0); }
    /** 本地判断是否已激活且未过期 */
    public boolean unlocked() { return card().length() >= 6 && expire() > System.currentTimeMillis() / 1000L; }

    public long daysLeft() {
        long s = expire() - System.currentTimeMillis() / 1000L;
        // Partial days round up: 90000 s left gives (90000 + 86399) / 86400 = 2, and 1 s left
        // gives 1.
        return s <= 0 ? 0 : (s + 86399) / 86400;
    }

    /** 卡密脱敏展示：前4位-****-后4位 */
    public static String mask(String c) {
        // Strings shorter than 8 characters are returned unmasked. A longer one is masked, so
        // "ABCDEFGH12" becomes "ABCD-****-GH12".
        if (c == null || c.length() < 8) return c == null ? "" : c;
        return c.substring(0, 4) + "-****-" + c.substring(c.length() - 4);
    }
}
