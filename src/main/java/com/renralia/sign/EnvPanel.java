/*
 * Builds a bottom sheet that shows five numbered status checks and six device facts, then fills
 * them from a background probe. The constructor lays out the views with build, docks the window at
 * the bottom and calls refresh at once, and the re-check button calls refresh again. refresh first
 * puts spinners and placeholder text in place, then runs every probe on a worker thread. It posts
 * the results back to the main looper, where the slots and value views are filled, the busy flag
 * is cleared, and a timestamp is saved to shared preferences for the footer line.
 */
package com.renralia.sign;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 运行环境底部抽屉：背后变暗 + 圆角白卡贴底显示 + 上下滑动。
 * “重新核对环境状态”在后台线程重新检测本地状态，每项检测时带加载动效。
 */
public class EnvPanel extends Dialog {

    /**
     * Main-thread handler that the worker thread in refresh uses to hand results back, since views
     * may only be touched on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Each slot holds one child, either a spinner or a result label, for one numbered status row;
     * loading and setSlot swap that child.
     */
    private FrameLayout slotRun, slotNet, slotMulti, slotSec, slotTz;
    private TextView modelTv, sysTv, patchTv, kernelTv, screenTv, diskTv, lastTv;
    private ProgressBar titleSpin;
    /**
     * Latest detection result, assigned on the UI thread when a refresh completes.
     */
    private Env env;
    /**
     * Set while a check is running, so a second tap on the re-check button is ignored until the
     * posted results clear it.
     */
    private boolean busy;

    public EnvPanel(Context context) {
        super(context, android.R.style.Theme_Material_Light_NoActionBar);
        setCanceledOnTouchOutside(true);
        setContentView(build(context));

        Window w = getWindow();
        if (w != null) {
            // 窗口背景透明、背后变暗，内容贴底铺满宽度
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.dimAmount = 0.32f;
            lp.gravity = Gravity.BOTTOM;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            w.setAttributes(lp);
        }
        // The first check starts as soon as the dialog is constructed, which is only possible
        // because build has already assigned every slot and value view used by refresh.
        refresh();
    }

    /**
     * Nests the white rounded panel inside a padded column inside a ScrollView, so a tall sheet
     * can scroll on short screens. It also assigns every slot and value field that refresh later
     * writes.
     */
    private View build(Context ctx) {
        ScrollView scroll = new ScrollView(ctx);
        scroll.setClipToPadding(false);

        LinearLayout wrap = Ui.column(ctx);
        int safe = Ui.dp(ctx, 10); // 卡片四周留白
        wrap.setPadding(safe, safe, safe, safe);

        LinearLayout panel = Ui.column(ctx);
        panel.setBackground(Ui.round(0xFFFFFFFF, 24, ctx));
        panel.setElevation(Ui.dp(ctx, 12));
        int ph = Ui.dp(ctx, 18);
        panel.setPadding(ph, Ui.dp(ctx, 16), ph, Ui.dp(ctx, 16));

        // —— 标题 + 关闭 ——
        LinearLayout title = Ui.row(ctx);
        TextView tt = Ui.text(ctx, "运行环境状态", 17, Ui.TEXT, true);
        title.addView(tt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The title spinner stays visible while a refresh runs; refresh shows it and the posted
        // result step hides it.
        titleSpin = new ProgressBar(ctx);
        titleSpin.getIndeterminateDrawable().setColorFilter(Ui.BLUE, PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams spLp = new LinearLayout.LayoutParams(Ui.dp(ctx, 18), Ui.dp(ctx, 18));
        spLp.rightMargin = Ui.dp(ctx, 10);
        title.addView(titleSpin, spLp);
        LinearLayout close = Ui.smallButton(ctx, "关闭", false, new View.OnClickListener() {
            public void onClick(View v) { dismiss(); }
        });
        Ui.gapDp(ctx, close, 8, 0, 0, 0);
        title.addView(close);
        panel.addView(title);

        // —— 状态摘要卡（带序号）——
        LinearLayout card = Ui.card(ctx);
        Ui.gapDp(ctx, card, 0, 12, 0, 0);
        slotRun = new FrameLayout(ctx);
        card.addView(statusRow(ctx, "1", "运行环境", slotRun));
        card.addView(Ui.divider(ctx));
        slotNet = new FrameLayout(ctx);
        card.addView(statusRow(ctx, "2", "网络连接", slotNet));
        card.addView(Ui.divider(ctx));
        slotMulti = new FrameLayout(ctx);
        card.addView(statusRow(ctx, "3", "多开环境", slotMulti));
        card.addView(Ui.divider(ctx));
        slotSec = new FrameLayout(ctx);
        card.addView(statusRow(ctx, "4", "系统安全", slotSec));
        card.addView(Ui.divider(ctx));
        slotTz = new FrameLayout(ctx);
        card.addView(statusRow(ctx, "5", "系统时区", slotTz));
        panel.addView(card);

        // —— 设备信息卡 ——
        TextView infoHead = Ui.text(ctx, "设备信息", 12.5f, Ui.SUB, true);
        Ui.gapDp(ctx, infoHead, 2, 16, 0, 0);
        panel.addView(infoHead);

        LinearLayout info = Ui.card(ctx);
        Ui.gapDp(ctx, info, 0, 8, 0, 0);
        modelTv = valueTv(ctx); sysTv = valueTv(ctx); patchTv = valueTv(ctx);
        // The kernel string can be long, so only this value may wrap to two lines.
        kernelTv = valueTv(ctx); kernelTv.setMaxLines(2); screenTv = valueTv(ctx); diskTv = valueTv(ctx);
        info.addView(infoRow(ctx, "设备型号", modelTv));
        info.addView(Ui.divider(ctx));
        info.addView(infoRow(ctx, "系统版本", sysTv));
        info.addView(Ui.divider(ctx));
        info.addView(infoRow(ctx, "安卓补丁", patchTv));
        info.addView(Ui.divider(ctx));
        info.addView(infoRow(ctx, "内核版本", kernelTv));
        info.addView(Ui.divider(ctx));
        info.addView(infoRow(ctx, "屏幕分辨率", screenTv));
        info.addView(Ui.divider(ctx));
        info.addView(infoRow(ctx, "可用存储", diskTv));
        panel.addView(info);

        // The footer starts empty and is filled from saved preferences by lastText after each
        // check.
        lastTv = Ui.text(ctx, "", 11.5f, Ui.MUTED, false);
        Ui.gapDp(ctx, lastTv, 2, 12, 0, 0);
        panel.addView(lastTv);

        // —— 重新核对：重新检测一遍 ——
        LinearLayout re = Ui.button(ctx, "重新核对环境状态", false, new View.OnClickListener() {
            public void onClick(View v) { refresh(); }
        });
        Ui.gapDp(ctx, re, 0, 12, 0, 0);
        panel.addView(re);

        wrap.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scroll.addView(wrap, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    /**
     * One numbered row: a badge with the number, the name taking the spare width, and the caller's
     * slot at the end, which refresh later fills.
     */
    private LinearLayout statusRow(Context ctx, String no, String name, FrameLayout valSlot) {
        LinearLayout r = Ui.row(ctx);
        r.setPadding(0, Ui.dp(ctx, 9), 0, Ui.dp(ctx, 9));

        TextView numBox = Ui.text(ctx, no, 12, Ui.BLUE, true);
        numBox.setGravity(Gravity.CENTER);
        numBox.setBackground(Ui.pill(Ui.BLUE_SOFT, ctx));
        r.addView(numBox, new LinearLayout.LayoutParams(Ui.dp(ctx, 24), Ui.dp(ctx, 24)));

        TextView nm = Ui.text(ctx, name, 14, Ui.TEXT, true);
        Ui.gapDp(ctx, nm, 12, 0, 0, 0);
        r.addView(nm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        r.addView(valSlot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return r;
    }

    private LinearLayout infoRow(Context ctx, String k, TextView val) {
        LinearLayout r = Ui.row(ctx);
        r.setPadding(0, Ui.dp(ctx, 11), 0, Ui.dp(ctx, 11));
        TextView kt = Ui.text(ctx, k, 13.5f, Ui.SUB, false);
        r.addView(kt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        r.addView(val);
        return r;
    }

    /**
     * Value views start with the same grey placeholder text and color that refresh resets them to.
     */
    private TextView valueTv(Context ctx) {
        TextView t = Ui.text(ctx, "检测中", 13.5f, Ui.MUTED, true);
        t.setGravity(Gravity.END);
        return t;
    }

    /**
     * Clears the slot before adding a small tinted spinner aligned to the end, so repeated
     * refreshes never stack views.
     */
    private void loading(FrameLayout slot) {
        slot.removeAllViews();
        ProgressBar pb = new ProgressBar(getContext());
        pb.getIndeterminateDrawable().setColorFilter(Ui.BLUE, PorterDuff.Mode.SRC_IN);
        int s = Ui.dp(getContext(), 16);
        slot.addView(pb, new FrameLayout.LayoutParams(s, s, Gravity.END | Gravity.CENTER_VERTICAL));
    }

    /**
     * Replaces whatever the slot holds, usually the spinner, with a right-aligned label in the
     * given color.
     */
    private void setSlot(FrameLayout slot, String txt, int color) {
        slot.removeAllViews();
        TextView t = Ui.text(getContext(), txt, 13, color, true);
        t.setGravity(Gravity.END);
        slot.addView(t);
    }

    private void refresh() {
        if (busy) return;
        busy = true;
        loading(slotRun); loading(slotNet); loading(slotMulti); loading(slotSec); loading(slotTz);
        titleSpin.setVisibility(View.VISIBLE);
        TextView[] vals = {modelTv, sysTv, patchTv, kernelTv, screenTv, diskTv};
        for (TextView v : vals) { v.setText("检测中"); v.setTextColor(Ui.MUTED); }

        // The start time lets the result step be delayed so the spinners stay up for at least 700
        // ms. For example, a 250 ms probe waits another 450 ms, while a 900 ms probe gives a
        // negative wait that is clamped to 0 when posted.
        final long t0 = System.currentTimeMillis();
        // All probes run on this thread, off the UI thread, because they read files under /sys and
        // /proc and query system services.
        new Thread(new Runnable() { public void run() {
            final Env e = Env.detect();
            final String model = TextUtils.isEmpty(Build.MODEL) ? "未知" : Build.MODEL;
            final String sys = "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
            final String patch = TextUtils.isEmpty(Build.VERSION.SECURITY_PATCH) ? "未知" : Build.VERSION.SECURITY_PATCH;
            final String kernel = kernelVer();
            final String screen = screenText();
            final String disk = diskText();
            final boolean vd = virtualDevice();
            final boolean net = netOk();
            // Android packs the user id into the uid in blocks of 100000, so a non-zero quotient
            // means the app runs under a secondary user or profile.
            final boolean multi = android.os.Process.myUid() / 100000 != 0;
            // The detection result is passed in so the SELinux label can fall back to it when the
            // enforce file gives no answer.
            final String selLine = selinuxText(e);
            final String tzLine = tzText();
            long wait = 700 - (System.currentTimeMillis() - t0); // 加载动效至少展示 700ms

            // Everything below touches views, so it runs on the main looper.
            ui.postDelayed(new Runnable() { public void run() {
                env = e;
                // Clearing busy here, on the UI thread, lets the next refresh call proceed.
                busy = false;
                titleSpin.setVisibility(View.GONE);

                setSlot(slotRun, vd ? "虚拟设备" : "正常", vd ? Ui.MUTED : Ui.OK);
                setSlot(slotNet, net ? "已连接" : "未连接", net ? Ui.OK : Ui.ERR);
                setSlot(slotMulti, multi ? "多开空间" : "主空间", multi ? Ui.MUTED : Ui.OK);
                // Only the two exact labels read from the enforce file get their own color; a
                // fallback or unknown label stays grey.
                int secColor = Ui.MUTED;
                if ("Enforcing".equals(selLine)) secColor = Ui.OK;
                else if ("Permissive".equals(selLine)) secColor = Ui.WARN;
                setSlot(slotSec, selLine, secColor);
                setSlot(slotTz, tzLine, Ui.OK);

                TextView[] vs = {modelTv, sysTv, patchTv, kernelTv, screenTv, diskTv};
                for (TextView v : vs) v.setTextColor(Ui.TEXT);
                modelTv.setText(model); sysTv.setText(sys); patchTv.setText(patch);
                kernelTv.setText(kernel); screenTv.setText(screen); diskTv.setText(disk);

                // The stamp is saved before the footer is rebuilt, so the footer reflects the
                // check that just finished.
                saveStamp(net);
                lastTv.setText(lastText());
            } }, Math.max(0, wait));
        } }).start();
    }

    /**
     * Returns true only when the active network advertises the internet capability. A missing
     * service, no active network or any exception counts as not connected.
     */
    private boolean netOk() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network n = cm.getActiveNetwork();
            NetworkCapabilities nc = cm.getNetworkCapabilities(n);
            return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Throwable t) { return false; }
    }

    /**
     * Matches the lower-cased build fingerprint, hardware and product strings against common
     * emulator markers. Null fields become empty strings so that no check throws.
     */
    private boolean virtualDevice() {
        String f = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT.toLowerCase(Locale.US);
        String hw = Build.HARDWARE == null ? "" : Build.HARDWARE.toLowerCase(Locale.US);
        String prod = Build.PRODUCT == null ? "" : Build.PRODUCT.toLowerCase(Locale.US);
        return f.startsWith("generic") || f.contains("vbox") || f.contains("emulator")
                || hw.contains("goldfish") || hw.contains("ranchu") || hw.contains("vbox")
                || prod.contains("sdk") || prod.contains("emulator") || prod.contains("vbox");
    }

    /**
     * Reads the kernel's enforce flag, where 1 maps to Enforcing and 0 to Permissive. Any other
     * content, an unreadable file or an exception falls through to the detection result's selinux
     * text, and then to the unknown label.
     */
    private String selinuxText(Env e) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/sys/fs/selinux/enforce"));
            String line = br.readLine();
            if (line != null) {
                line = line.trim();
                if ("1".equals(line)) return "Enforcing";
                if ("0".equals(line)) return "Permissive";
            }
        } catch (Throwable ignored) {
        } finally { try { if (br != null) br.close(); } catch (Throwable ig) {} }
        return e != null && !e.selinux.isEmpty() ? e.selinux : "未知";
    }

    private String tzText() {
        // The offset is taken in minutes at the current instant, so daylight saving is included.
        int off = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        int a = Math.abs(off), h = a / 60, m = a % 60;
        // Minutes are shown only when non-zero and are padded to two digits: +480 gives UTC+8,
        // +330 gives UTC+5:30, and -210 gives UTC-3:30.
        String hs = m == 0 ? String.valueOf(h) : h + ":" + (m < 10 ? "0" + m : m);
        return "UTC" + (off >= 0 ? "+" : "-") + hs;
    }

    private String screenText() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        return dm.widthPixels + " × " + dm.heightPixels + " · " + dm.densityDpi + " dpi";
    }

    private String diskText() {
        try {
            StatFs sf = new StatFs(Environment.getDataDirectory().getPath());
            long avail = sf.getAvailableBytes();
            // Values of at least 1 GiB print with one decimal in GB, so 1.5 GiB prints 1.5 GB.
            // Smaller values print whole MB, so 512 MiB prints 512 MB.
            if (avail >= (1L << 30)) return String.format(Locale.US, "%.1f GB 可用", avail / 1073741824.0);
            return String.format(Locale.US, "%.0f MB 可用", avail / 1048576.0);
        } catch (Throwable t) { return "未知"; }
    }

    /**
     * Uses the JVM os.version property first. Only when that is null or empty does it read
     * /proc/version and take its third whitespace-separated token, the release that follows "Linux
     * version".
     */
    private String kernelVer() {
        String v = System.getProperty("os.version");
        if (v != null && !v.isEmpty()) return v;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/version"));
            String line = br.readLine();
            if (line != null) {
                String[] p = line.trim().split("\\s+");
                if (p.length > 2) return p[2];
            }
        } catch (Throwable ignored) {
        } finally { try { if (br != null) br.close(); } catch (Throwable ig) {} }
        return "未知";
    }

    /**
     * Holds the last check's time and network result, which lastText reads back.
     */
    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("xs_env", Context.MODE_PRIVATE);
    }

    private void saveStamp(boolean net) {
        prefs().edit().putLong("last", System.currentTimeMillis()).putBoolean("ok", net).apply();
    }

    private String lastText() {
        SharedPreferences p = prefs();
        long t = p.getLong("last", 0);
        // A missing stamp reads as 0 and is reported as a first check.
        if (t <= 0) return "本次为首次检测";
        String ts = new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(t));
        // The verdict reflects only the saved network flag, not the other checks.
        return "上次检测于 " + ts + " · " + (p.getBoolean("ok", false) ? "正常" : "需处理");
    }
}
