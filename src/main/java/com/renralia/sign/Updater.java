/*
 * Compares dotted version strings by their numeric segments and picks the first product entry for
 * this package that is newer than the running version. It downloads that entry's package into the
 * cache directory, reporting each integer percent change through Prog. Files that are too small,
 * or that do not match a 64-character SHA-256 supplied in the entry, are rejected.
 */
package com.renralia.sign;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * 应用内更新：版本比较 → 下载安装包并校验。
 */
public final class Updater {

    /** 进度回调：stage=阶段文字，pct 0-100（未知为 -1）。 */
    public interface Prog {
        /**
         * Called from the download thread, not the UI thread.
         */
        void on(String stage, int pct);
    }

    /** 版本比较：a>b 返回正；相等 0；小于负。段逐个按数字比较（忽略非数字后缀）。 */
    public static int cmp(String a, String b) {
        // A null string becomes zero segments. Missing segments count as 0, so "1.2" equals
        // "1.2.0".
        String[] as = a == null ? new String[0] : a.trim().split("\\.");
        String[] bs = b == null ? new String[0] : b.trim().split("\\.");
        int n = Math.max(as.length, bs.length);
        for (int i = 0; i < n; i++) {
            // Only each segment's leading digits count. cmp("1.10","1.9") compares 10 with 9 and
            // returns 1, and "2b" counts as 2.
            int x = i < as.length ? leadingNumber(as[i]) : 0;
            int y = i < bs.length ? leadingNumber(bs[i]) : 0;
            if (x != y) return x > y ? 1 : -1;
        }
        return 0;
    }

    private static int leadingNumber(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c >= '0' && c <= '9') sb.append(c);
            else break;
        }
        if (sb.length() == 0) return 0;
        // Digit runs too long for an int fail to parse and count as 0.
        try { return Integer.parseInt(sb.toString()); } catch (Throwable e) { return 0; }
    }

    /** 在产品清单中找到本应用且版本高于 current 的那条；没有则 null。 */
    public static Product newer(List<Product> list, String pkg, String current) {
        if (list == null) return null;
        for (Product p : list) {
            // Returns the first match in list order, not necessarily the highest version.
            if (pkg.equals(p.pkg) && cmp(p.version, current) > 0) return p;
        }
        return null;
    }

    /** 下载安装包（整包），校验 SHA256；返回落到缓存目录的文件。 */
    public static File fetch(Context ctx, Product p, Prog prog) throws Exception {
        File out = new File(ctx.getCacheDir(), "update.bin");
        // The fixed file name is deleted first, so a partial file from an earlier attempt never
        // survives.
        if (out.exists()) out.delete();

        if (prog != null) prog.on("正在下载 " + p.version + "…", 0);
        URL url = new URL(Const.abs(p.url));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", "RenraLiaSign/1.0.46");

        int code = conn.getResponseCode();
        // Only status codes of 400 or above are treated as failures here.
        if (code >= 400) throw new Exception("下载失败（HTTP " + code + "）");

        // This is -1 when the server sends no length; in that case no percentages are reported
        // after the initial 0.
        long total = conn.getContentLength();
        try (InputStream in = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(out)) {
            byte[] buf = new byte[65536];
            long done = 0;
            int len;
            int lastPct = -1;
            while ((len = in.read(buf)) > 0) {
                fos.write(buf, 0, len);
                done += len;
                if (total > 0 && prog != null) {
                    // For example, 32768 of 65536 bytes gives 50. A callback fires only when the
                    // integer percent changes, so there are at most about 101 UI posts.
                    int pct = (int) (done * 100 / total);
                    if (pct != lastPct) { lastPct = pct; prog.on("正在下载 " + pct + "%", pct); }
                }
            }
            fos.flush();
        } finally { conn.disconnect(); }

        // Rejects bodies under 4096 bytes, such as a short error page.
        if (out.length() < 4096) throw new Exception("下载的文件不完整");

        // 完整性：产品卡给了 SHA256 就校验（防传输损坏/篡改）
        if (p.sha256 != null && p.sha256.length() == 64) {
            if (prog != null) prog.on("校验文件…", 100);
            String got = Deploy.sha256(out);
            if (!got.equalsIgnoreCase(p.sha256)) {
                out.delete();
                throw new Exception("文件校验失败，已中止（可能被篡改或下载不完整）");
            }
        }
        return out;
    }
}
